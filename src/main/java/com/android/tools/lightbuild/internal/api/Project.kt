package com.android.tools.lightbuild.internal.api

import java.io.File

/** A single top-level project. */
interface Project {
  /** Returns all files in the given source set's classpath. */
  fun resolve(sourceSetName: String = "main", isRuntime: Boolean = false): List<File>

  /**
   * Returns all files in the given runtime classpath, along with all projects that need to be run
   * beforehand.
   */
  fun resolveRuntime(sourceSetName: String = "main"): ResolvedRuntime

  /**
   * projects holds the projects that have to run before files can be used.
   */
  data class ResolvedRuntime(val files: List<File>, val projects: Set<Project>)

  /**
   * Names of the tasks that produce this source set's classpath entries.
   */
  fun getProducerTasks(sourceSetName: String = "main", isRuntime: Boolean = false): Set<String>

  /**
   * Pairs a task with the directory it writes to, for registration under a target.
   */
  data class TaskProducer(val taskName: String, val outputDir: File)

  fun registerOutgoingProducer(target: String, producer: TaskProducer)

  fun getOutgoingProducers(target: String): Set<TaskProducer>

  /** Registers fallback build types. */
  fun registerBuildTypeFallbacks(buildTypeFallbacks: Collection<String>)

  /** Resolve and return a single binary artifact, or a single output file of this project. */
  fun resolveArtifact(coordinates: String): List<File>

  /** Resolve and return binary artifacts and/or output files of this project. */
  fun resolveArtifacts(coordinates: Iterable<String>): List<File>

  /** The parent project, if any. */
  val parent: Project?

  /** The name of this project. */
  val name: String

  /** The relative path to this target. */
  val targetPath: String

  /** The type of this project. */
  var type: String?

  /** The platform this target is being generated for. */
  var platform: String?

  /** A list of optional features to add to the target. */
  var optionalFeatures: List<String>

  /** The package for this application. */
  var group: String

  /** The user-facing version for this application. */
  var version: Any

  /**
   * The user-facing version for this application.
   *
   * This is the version string without any quotes.
   */
  val unquotedVersion: String

  /**
   * Root directory of this project; buildDir holds its outputs.
   */
  val projectDir: File
  val buildDir: File

  /** The list of tasks. */
  val tasks: TaskContainer

  /** The list of extensions. */
  val extensions: ExtensionContainer

  data class ProjectDependency(
    val id: String,
    val scope: DependencyScope = DependencyScope.DEFAULT,
  ) {
    /**
     * Lets callers pass the three flags directly; compile and runtime default to true and exported
     * to false, and they are wrapped into a DependencyScope.
     */
    constructor(
      id: String,
      compile: Boolean = true,
      runtime: Boolean = true,
      exported: Boolean = false,
    ) : this(
      id,
      scope = DependencyScope(compile = compile, runtime = runtime, exported = exported),
    )
    /**
     * These read through to scope, so both constructors expose the same flags.
     */
    val compile: Boolean get() = scope.compile
    val runtime: Boolean get() = scope.runtime
    val exported: Boolean get() = scope.exported
  }

  /**
   * Keyed by source set name; getHasCompose reads the "main" entry.
   */
  val dependencies: Map<String, List<ProjectDependency>>

  /** The list of applied plugins. */
  val appliedPlugins: List<AppliedPlugin>

  /** The map of test suites. */
  val testSuites: Map<String, TestSuite>

  /** Target manager for this project. */
  val targetManager: TargetManager

  /** The version of LightBuild. */
  var lightbuildVersion: String?

  /** The version of Kotlin. */
  var kotlinVersion: String

  /**
   * The Target-Compatibility / Source-Compatibility version for java and kotlin code.
   *
   * The JVM target version (e.g. 8, 11, 17, 21).
   */
  var jvmTarget: Int

  companion object {
    fun parseJvmTarget(version: String?): Int {
      // "1.8" becomes 8 and "17" stays 17; null or anything that isn't a number after the prefix
      // falls back to 8.
      return version?.removePrefix("1.")?.toIntOrNull() ?: 8
    }
  }
}
