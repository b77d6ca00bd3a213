package org.melrator.android.cli.target

import java.io.File
import org.melrator.android.cli.config.LumePaths

/**
 * Resolves raw CLI target arguments and context into typed TargetAddresses.
 */
object TargetResolver {
    /** Filesystem directory names that are pruned during wildcard expansion. */
    private val PRUNABLE_DIR_NAMES: Set<String> =
        setOf("build", "node_modules", "out", "bin", "target", "dist")

    /**
     * canonicalFile can throw on I/O failure. The fallback still collapses "." and ".." but does
     * not resolve symlinks, so callers must not rely on symlink resolution.
     */
    private fun File.canonicalFileSafe(): File = try {
        canonicalFile
    } catch (_: Exception) {
        absoluteFile.normalize()
    }

    private fun isWithinWorkspace(file: File, root: File): Boolean {
        // Path.startsWith compares whole name elements, so "/ws-other" is not inside "/ws" as a
        // plain string prefix check would allow.
        val normFile = file.canonicalFileSafe().toPath().toAbsolutePath().normalize()
        val normRoot = root.canonicalFileSafe().toPath().toAbsolutePath().normalize()
        return normFile.startsWith(normRoot)
    }

    /**
     * Determines if the raw CLI argument should be treated as a build target
     * instead of an option/flag, and whether it is a plausible path candidate.
     */
    fun isTargetCandidate(
        rawTarget: String,
        cwd: File,
        workspaceRoot: File,
    ): Boolean {
        val trimmed = rawTarget.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("-")) {
            return false
        }
        // 1. Root-anchored, module shorthand, or wildcard/path-style
        if (trimmed.startsWith(":")) return true
        if (trimmed.startsWith("//")) return true
        if (trimmed == "..." || trimmed.endsWith("/...") || trimmed.endsWith("\\...")) return true

        // 2. Filesystem path heuristic
        // A colon outside a Windows drive prefix (e.g. C:/) marks a target name
        val normalized = trimmed.replace('\\', '/')
        // "C:" or "C:/x" is a drive prefix, and only the text after it is scanned for a target
        // colon. "C:foo" is not a drive prefix, so its colon marks a target.
        val isWindowsDrive = normalized.length >= 2 && normalized[0].isLetter() && normalized[1] == ':' &&
            (normalized.length == 2 || normalized[2] == '/')
        val relevantPart = if (isWindowsDrive) normalized.substring(2) else normalized
        if (relevantPart.contains(':')) return true

        // Check file extension on the final path segment
        val lastSegment = normalized.substringAfterLast('/')
        val ext = lastSegment.substringAfterLast('.', "").lowercase()
        if (ext in setOf("apk", "aar", "aab", "jar")) return true
        // Source files count only under a src directory, so a loose "Foo.kt" argument is still
        // treated as an option value rather than a target.
        if (ext in setOf("kt", "java") && (normalized.contains("/src/") || normalized.startsWith("src/"))) {
            return true
        }

        // 3. Resolved path maps to an existing directory inside workspace
        val resolved = File(cwd, trimmed).canonicalFileSafe()
        if (resolved.isDirectory && isWithinWorkspace(resolved, workspaceRoot)) {
            return true
        }

        return false
    }

    /**
     * Returns true if the given directory should be pruned: it is a hidden directory
     * (starts with '.'), a Bazel output directory (starts with "bazel-"), or a known
     * filesystem artifact directory.
     */
    private fun isPrunableDirectory(dir: File): Boolean {
        val name = dir.name
        return name.startsWith(".") || name.startsWith("bazel-") || name in PRUNABLE_DIR_NAMES
    }

    /**
     * Expands a Wildcard target into the list of discoverable Lightbuild Module targets
     * under the directory path specified.
     */
    fun expandWildcard(
        wildcard: TargetAddress.Wildcard,
        workspaceRoot: File,
    ): List<TargetAddress.Module> {
        val normRoot = workspaceRoot.canonicalFileSafe()
        val searchDir = if (wildcard.directoryPath.isEmpty()) {
            normRoot
        } else {
            File(normRoot, wildcard.directoryPath).canonicalFileSafe()
        }
        require(searchDir.exists() && searchDir.isDirectory) {
            "Wildcard directory '${wildcard.directoryPath}' does not exist in workspace '${normRoot.path}'."
        }
        require(isWithinWorkspace(searchDir, normRoot)) {
            "Wildcard directory '${wildcard.directoryPath}' is outside the active workspace at '${normRoot.path}'."
        }

        val discovered = mutableListOf<TargetAddress.Module>()

        // If the explicitly targeted directory is itself a module, include it
        val selfYaml = File(searchDir, LumePaths.MODULE_FILE_NAME)
        if (selfYaml.exists()) {
            val relModulePath = searchDir.relativeTo(normRoot).invariantSeparatorsPath
            discovered.add(TargetAddress.Module(relModulePath))
        }

        // Walk recursively to find module directories, skipping hidden/bazel-*/build/artifact dirs
        val searchPath = searchDir.toPath()
        searchDir.walkTopDown()
            .onEnter { dir ->
                // Never prune the root search dir itself; otherwise prune artifact dirs
                dir.toPath() == searchPath || !isPrunableDirectory(dir)
            }
            .filter { it.isDirectory && it.toPath() != searchPath }
            .filter { dir ->
                val yamlFile = File(dir, LumePaths.MODULE_FILE_NAME)
                yamlFile.exists()
            }
            .forEach { moduleDir ->
                val relModulePath = moduleDir.relativeTo(normRoot).invariantSeparatorsPath
                discovered.add(TargetAddress.Module(relModulePath))
            }

        // An empty expansion is an error rather than an empty list, so "..." never silently builds
        // nothing.
        require(discovered.isNotEmpty()) {
            val targetLabel = if (wildcard.directoryPath.isEmpty()) "..." else "${wildcard.directoryPath}/..."
            "No Lightbuild modules containing 'lightbuild.yaml' were found under '$targetLabel'."
        }

        // The walk order depends on the filesystem, so the result is sorted for stable output.
        return discovered.sortedBy { it.modulePath }
    }

    /**
     * Expands a target address into a list of concrete TargetAddresses.
     * Exact targets return a singleton list of themselves.
     * Wildcard targets return a list of matching modules.
     */
    fun expand(
        address: TargetAddress,
        workspaceRoot: File,
    ): List<TargetAddress> =
        if (address is TargetAddress.Wildcard) {
            expandWildcard(address, workspaceRoot)
        } else {
            listOf(address)
        }

    private fun hasParentTraversal(path: String): Boolean = path.replace('\\', '/').split('/').any { it == ".." }

    /** A `//`-anchored form of [trimmed] for use in remediation hints. */
    private fun rootAnchoredHint(trimmed: String): String =
        if (trimmed.startsWith(":")) "//app$trimmed" else "//$trimmed"

    /**
     * Error for trimmed target paths that name an absolute filesystem location.
     * If the path is inside the workspace, suggests the root-anchored form; otherwise
     * returns a generic `//` hint since escaping paths are unsupported.
     */
    private fun absolutePathMessage(rawTarget: String, trimmed: String, normRoot: File): String {
        val canonicalTarget = File(trimmed).canonicalFileSafe().invariantSeparatorsPath
        val rootPath = normRoot.invariantSeparatorsPath.removeSuffix("/")
        val suggestion = when {
            canonicalTarget == rootPath -> "//..."
            // The trailing '/' stops "/ws2/app" from matching root "/ws". Example: root "/ws",
            // target "/ws/app/lib" gives "//app/lib".
            canonicalTarget.startsWith("$rootPath/") -> "//" + canonicalTarget.removePrefix("$rootPath/")
            else -> null
        }
        val hint = if (suggestion != null) {
            "Did you mean '$suggestion'?"
        } else {
            "Use a root-anchored target such as '//app'."
        }
        return "Absolute filesystem paths are not supported as targets ('$rawTarget'). $hint"
    }

    /**
     * Validates that [targetDir] is a Lightbuild module (has lightbuild.yaml).
     *
     * If the directory has child modules, throws an IllegalArgumentException
     * with a suggestion for the recursive wildcard discovery target with the ellipsis.
     */
    private fun validateModuleDirectory(targetDir: File, rawTarget: String, normRoot: File) {
        if (!targetDir.exists()) {
            throw IllegalArgumentException("Module directory '$rawTarget' does not exist.")
        }
        // A path that exists but is a regular file passes unchecked. Only directories without
        // lightbuild.yaml are rejected.
        if (!targetDir.isDirectory || File(targetDir, LumePaths.MODULE_FILE_NAME).exists()) {
            return
        }
        // No lightbuild.yaml — check whether it has child modules we can suggest
        val targetPath = targetDir.toPath()
        // The pruning rules match expandWildcard, so the suggested "dir/..." is valid only when
        // that expansion would find modules.
        val hasChildModules = targetDir.walkTopDown()
            .onEnter { dir -> dir.toPath() == targetPath || !isPrunableDirectory(dir) }
            .filter { it.isDirectory && it.toPath() != targetPath }
            .any { File(it, LumePaths.MODULE_FILE_NAME).exists() }
        if (hasChildModules) {
            val relPath = targetDir.relativeTo(normRoot).invariantSeparatorsPath
            val suggested = "//$relPath/..."
            throw IllegalArgumentException(
                "Directory '$rawTarget' is a grouping folder and not a module " +
                    "(missing 'lightbuild.yaml'). Did you mean '$suggested' to target all submodules?",
            )
        }
        throw IllegalArgumentException(
            "Directory '$rawTarget' is not a Lightbuild module (missing 'lightbuild.yaml').",
        )
    }

    /**
     * Resolves a raw CLI target string, or falls back to CWD-based target inference.
     *
     * @param rawTarget The raw target argument from the CLI (or null).
     * @param cwd The current working directory of the CLI shell command.
     * @param workspaceRoot The absolute canonical path of the active workspace.
     * @return Resolved [TargetAddress].
     * @throws IllegalArgumentException if the target cannot be resolved.
     */
    fun resolve(
        rawTarget: String?,
        cwd: File,
        workspaceRoot: File,
    ): TargetAddress {
        val normCwd = cwd.canonicalFileSafe()
        val normRoot = workspaceRoot.canonicalFileSafe()

        // A missing, blank or "." target infers the target from the working directory. At the root
        // that means every module, and elsewhere the module containing cwd.
        if (rawTarget.isNullOrBlank() || rawTarget == ".") {
            // At the root the relative path would be empty, which validateModuleDirectory would
            // reject, so the root becomes the workspace-wide wildcard instead.
            if (normCwd.canonicalPath == normRoot.canonicalPath) {
                return TargetAddress.Wildcard("")
            }
            require(isWithinWorkspace(normCwd, normRoot)) {
                "Current working directory '${normCwd.path}' is outside the active workspace '${normRoot.path}'."
            }

            val relPath = normCwd.relativeTo(normRoot).invariantSeparatorsPath
            validateModuleDirectory(normCwd, relPath, normRoot)
            return TargetAddressParser.parse(relPath)
        }

        val trimmed = rawTarget.trim()

        // 1. Root-anchored target: //pkg, //pkg:target, //pkg/...
        //    Resolved against the workspace root, independent of the CWD.
        if (trimmed.startsWith("//")) {
            // The rest is resolved by recursing with cwd set to the root, so "//app:x" takes the
            // same path as "app:x" run from the root. A leading third slash ("///app") reaches the
            // absolute-path check in that call and is rejected.
            val rootRelative = trimmed.removePrefix("//").trim()
            return when {
                rootRelative.isEmpty() || rootRelative == "." || rootRelative == "..." ->
                    TargetAddress.Wildcard("")
                else -> resolve(rootRelative, normRoot, normRoot)
            }
        }

        val pathPart = trimmed.substringBefore(':')
        // Only the part before the first ':' is checked, so a target name containing ".." is left
        // for the parser.
        require(!hasParentTraversal(pathPart)) {
            "Parent traversal '..' is not supported in target '$rawTarget'."
        }

        // Reject absolute filesystem paths (e.g. /repo/app, C:/repo/app).
        // Note: `//path` is treated as root-anchored above, so this branch only fires for
        // paths anchored at a single '/', which on POSIX is an absolute OS path.
        val isWindowsDriveAbsolute = trimmed.length >= 2 &&
            trimmed[0].isLetter() &&
            trimmed[1] == ':' &&
            (trimmed.length == 2 || trimmed[2] == '\\' || trimmed[2] == '/')
        // The drive check runs alongside File.isAbsolute because on a POSIX host "C:/repo" is not
        // absolute to File. A bare "C:" counts as absolute too.
        if (File(trimmed).isAbsolute || isWindowsDriveAbsolute) {
            throw IllegalArgumentException(
                absolutePathMessage(rawTarget, trimmed, normRoot),
            )
        }

        require(isWithinWorkspace(normCwd, normRoot)) {
            "Cannot resolve relative target '$rawTarget': the current directory '${normCwd.path}' " +
                "is outside the workspace '${normRoot.path}'. " +
                "Use a root-anchored target such as '${rootAnchoredHint(trimmed)}'."
        }

        // In-module target shorthand (e.g. ":target")
        if (trimmed.startsWith(":")) {
            // At the root the module path is empty, so ":x" would become a root-level target. This
            // requires an explicit module path instead.
            require(normCwd.canonicalPath != normRoot.canonicalPath) {
                "In-module target shorthand '$rawTarget' cannot be used at the workspace root. " +
                    "Specify the module path (e.g. 'lib$rawTarget')."
            }
            val moduleRelPath = normCwd.relativeTo(normRoot).invariantSeparatorsPath
            return TargetAddressParser.parse(moduleRelPath + trimmed)
        }

        // Explicit in-module target (e.g. "./:target")
        val colonIndex = trimmed.indexOf(':')
        if (colonIndex >= 0) {
            val targetName = trimmed.substring(colonIndex + 1)

            val resolvedDir = File(normCwd, pathPart).canonicalFileSafe()
            require(isWithinWorkspace(resolvedDir, normRoot)) {
                "Target path '$rawTarget' resolves to '${resolvedDir.path}' which is outside " +
                    "the active workspace at '${normRoot.path}'."
            }
            val relDir = resolvedDir.relativeTo(normRoot).invariantSeparatorsPath
            // A path part that resolves to the root gives an empty relDir. The leading ':' is kept
            // so the parser still sees a target name.
            val fullTarget = if (relDir.isEmpty()) ":$targetName" else "$relDir:$targetName"
            return TargetAddressParser.parse(fullTarget)
        }

        // Recursive wildcard resolution ("..." or "dir/...")
        if (trimmed == "...") {
            // Same as the no-target case: at the root an empty directory path means the whole
            // workspace.
            if (normCwd.canonicalPath == normRoot.canonicalPath) {
                return TargetAddress.Wildcard("")
            }
            val relDir = normCwd.relativeTo(normRoot).invariantSeparatorsPath
            return TargetAddress.Wildcard(relDir)
        }
        if (trimmed.endsWith("/...") || trimmed.endsWith("\\...")) {
            val dirPart = trimmed.removeSuffix("/...").removeSuffix("\\...")
            // "/..." (or "\\...") is stripped before resolving, so "app/..." from cwd "ws/lib"
            // becomes Wildcard("lib/app").
            val resolvedDir = File(normCwd, dirPart).canonicalFileSafe()
            require(isWithinWorkspace(resolvedDir, normRoot)) {
                "Target path '$rawTarget' resolves to '${resolvedDir.path}' which is outside " +
                    "the active workspace at '${normRoot.path}'."
            }
            val relDir = resolvedDir.relativeTo(normRoot).invariantSeparatorsPath
            return TargetAddress.Wildcard(relDir)
        }

        // Default module path resolution
        val resolvedFile = File(normCwd, trimmed).canonicalFileSafe()
        // Even after the '..' check, symlinks or the canonical form can still resolve outside the
        // root, so containment is rechecked on the canonical file.
        require(isWithinWorkspace(resolvedFile, normRoot)) {
            "Target path '$rawTarget' resolves to '${resolvedFile.path}' which is outside " +
                "the active workspace at '${normRoot.path}'."
        }
        val relPath = resolvedFile.relativeTo(normRoot).invariantSeparatorsPath
        val parsed = TargetAddressParser.parse(relPath)

        // Validate that a Module target points to an actual Lightbuild module
        if (parsed is TargetAddress.Module && parsed.modulePath.isNotEmpty()) {
            validateModuleDirectory(resolvedFile, trimmed, normRoot)
        }

        return parsed
    }
}
