package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.util.LumePaths

/**
 * Provides utility functions to parse and transform dependencies during Gradle export generation.
 */
object GradleExportHelper {

    /**
     * Parses a dependency string, checking and removing the 'testFixtures(...)' wrapper if present.
     *
     * @param input The raw dependency string.
     * @return A Pair where the first element indicates if testFixtures was used,
     *         and the second element is the parsed dependency string.
     */
    fun parseTestFixtures(input: String): Pair<Boolean, String> {
        // Both the prefix and the closing parenthesis are required, so "testFixtures(x" is
        // returned unchanged with false.
        val isFixtures = input.startsWith("testFixtures(") && input.endsWith(")")
        val cleanInput = if (isFixtures) {
            // Cuts after the first "testFixtures(" and before the last ")", then strips quotes but
            // not spaces: testFixtures("g:a:1") gives "g:a:1".
            input.substringAfter("testFixtures(").substringBeforeLast(")").trim('"', '\'')
        } else {
            input
        }
        return Pair(isFixtures, cleanInput)
    }

    /**
     * Maps abstract internal LightBuild flags to standard Gradle scopes.
     *
     * @param sourceSetName The name of the source set (e.g., "main", "test").
     * @param exported Whether the dependency is part of the public API.
     * @param compile Whether the dependency is needed at compile time.
     * @param runtime Whether the dependency is needed at runtime.
     * @return The standard Gradle scope string (e.g., "api", "implementation", "testImplementation").
     */
    fun mapToGradleScope(
        sourceSetName: String,
        exported: Boolean,
        compile: Boolean,
        runtime: Boolean
    ): String {
        // 1. Construct the prefix based on the source set
        val prefix = when (sourceSetName) {
            "main" -> ""
            "test" -> "test"
            "testFixtures" -> "testFixtures"
            "androidTest" -> "androidTest"
            else -> sourceSetName
        }

        // 2. Map the semantic flags to the standard Gradle Config
        val configSuffix = when {
            exported && compile && runtime -> "Api"
            !exported && compile && runtime -> "Implementation"
            // This must precede the next branch, or exported compile-only dependencies would lose
            // their Api suffix.
            exported && compile && !runtime -> "CompileOnlyApi"
            compile && !runtime -> "CompileOnly"
            !compile && runtime -> "RuntimeOnly"
            // A dependency needed neither at compile time nor at runtime is still emitted, as
            // compileOnly.
            !compile && !runtime -> "CompileOnly"
            else -> "Implementation" // Fallback / Default
        }

        // With the empty "main" prefix, "Api" becomes "api". Other source sets keep their name:
        // "integration" gives "integrationImplementation".
        val result = (prefix + configSuffix).replaceFirstChar { it.lowercase() }

        // The exported flag is dropped for test and androidTest, so "testApi" becomes
        // "testImplementation". testFixtures keeps "testFixturesApi".
        return when (result) {
            "mainApi" -> "api"
            "mainImplementation" -> "implementation"
            "mainCompileOnly" -> "compileOnly"
            "mainRuntimeOnly" -> "runtimeOnly"
            "mainCompileOnlyApi" -> "compileOnlyApi"
            
            "testApi" -> "testImplementation"
            "testCompileOnlyApi" -> "testCompileOnly"
            
            "androidTestApi" -> "androidTestImplementation"
            "androidTestCompileOnlyApi" -> "androidTestCompileOnly"
            
            else -> result
        }
    }

    /**
     * Maps the flags of [depRef] to a Gradle scope for the given source set.
     */
    fun mapToGradleScope(sourceSetName: String, depRef: DependencyRef): String {
        return mapToGradleScope(sourceSetName, depRef.exported, depRef.compile, depRef.runtime)
    }

    fun mapToGradleScope(sourceSetName: String, dep: Project.ProjectDependency): String {
        return mapToGradleScope(sourceSetName, dep.exported, dep.compile, dep.runtime)
    }



    /**
     * Iterates through the library dependencies in the lock file
     * and generates the standard Gradle block entries.
     * Skips ids that have no definition in the lock's dependency list.
     */
    fun generateDependencies(
        sb: StringBuilder,
        moduleLock: ModuleLock,
        filterSourceSet: ((String) -> Boolean)? = null
    ) {
        // If ids repeat, associateBy keeps the last entry.
        val depsById = moduleLock.dependencies.associateBy { it.id }
        // Holds lines across all source sets, so an identical line is written once even if several
        // source sets list it.
        val emitted = mutableSetOf<String>()

        moduleLock.sourceSets.forEach { (sourceSetName, dependencies) ->
            if (filterSourceSet != null && !filterSourceSet(sourceSetName)) {
                // A null filter keeps every source set.
                return@forEach
            }
            
            dependencies.forEach { dep ->
                val gradleScope = mapToGradleScope(sourceSetName, dep)
                
                val line = when {
                    // When both module and id are set, module wins and id is ignored.
                    dep.module != null -> {
                        val (isFixtures, cleanModule) = parseTestFixtures(dep.module)
                        val gradlePath = LumePaths.toGradlePath(cleanModule)
                        if (isFixtures) {
                            "    $gradleScope testFixtures(project('$gradlePath'))"
                        } else {
                            "    $gradleScope project('$gradlePath')"
                        }
                    }
                    dep.id != null -> {
                        val (isFixtures, cleanId) = parseTestFixtures(dep.id)
                        
                        // Lookup the actual resolved or requested version from the dependencies list
                        val depDef = depsById[dep.id] ?: return@forEach
                        val version = depDef.resolvedVersion ?: depDef.requestedVersion ?: "unspecified"
                        
                        // Replaces the version segment: "g:a:1.0" resolved to 1.2 gives "g:a:1.2",
                        // and "g:a:1.0:cls" gives "g:a:1.2:cls". An id with no colon keeps its full text.
                        val parts = cleanId.split(":")
                        val coordinate = if (parts.size >= 4) {
                            (parts.take(2) + version + parts.drop(3)).joinToString(":")
                        } else {
                            "${cleanId.substringBeforeLast(":")}:$version"
                        }
                        
                        // Platform is checked first, so a platform wrapped in testFixtures is
                        // emitted as platform(...).
                        if (depDef.isPlatform) {
                            "    $gradleScope platform('$coordinate')"
                        } else if (isFixtures) {
                            "    $gradleScope testFixtures('$coordinate')"
                        } else {
                            // Added without its transitive dependencies
                            "    $gradleScope('$coordinate') { transitive = false }"
                        }
                    }
                    else -> {
                        // Neither a module nor an id
                        null
                    }
                }

                if (line != null) {
                    val metaKey = "$gradleScope:$line"
                    // add returns false for a repeat, which suppresses the duplicate.
                    if (emitted.add(metaKey)) {
                        sb.append("$line\n")
                    }
                }
            }
        }
    }
}
