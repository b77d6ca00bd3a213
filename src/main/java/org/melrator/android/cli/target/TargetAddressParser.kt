package org.melrator.android.cli.target

/**
 * Parses and validates canonical root-relative path-based target address strings into [TargetAddress] instances.
 * Valid inputs use a slash-separated root-relative module path (for example `app:mainVariant`).
 * Root-anchored (`//`) addresses are not accepted.
 * Path parsing uses canonical separators and rejects current-relative (`./`) and parent-relative (`..`) forms.
 */
internal object TargetAddressParser {
  private val SOURCE_EXTENSIONS = setOf("kt", "java")

  /**
   * Matches a source path rooted at a test, androidTest or testFixtures source set.
   * Other source sets (e.g., `integrationTest`) are not detected.
   */
  private val TEST_SOURCE_DIR_REGEX = Regex("^src/(test|androidTest|testFixtures)/")

  /**
   * Matches a valid module path: one or more slash-separated segments, optionally starting with a Windows drive letter.
   * Segments may contain letters, digits, `-`, `_`, and `.`.
   * Segments must not start with two or more dots to avoid confusion with parent-relative segments (`..`).
   */
  private val VALID_MODULE_REGEX = Regex("""^([a-zA-Z]:|(?!\.{2,})[a-zA-Z0-9_.-]+)(/(?!\.{2,})[a-zA-Z0-9_.-]+)*$""")

  /**
   * Validates a module path string for structural correctness.
   * Accepts empty (root-relative) module paths without reporting an error.
   */
  private fun validateModulePath(modulePath: String, raw: String) {
    require(modulePath.isEmpty() || VALID_MODULE_REGEX.matches(modulePath)) {
      "Invalid module path '$modulePath' in target address '$raw'."
    }
  }

  /** Parses [raw] into a [TargetAddress] variant. Throws [IllegalArgumentException] if the address is malformed. */
  fun parse(raw: String): TargetAddress {
    require(raw.isNotBlank()) { "Target address cannot be blank" }

    val normalized = raw.trim().replace('\\', '/')
    require(!normalized.startsWith("./")) {
      "Target address '$raw' starts with './' which is not supported. " +
        "Use standard relative paths without './' (e.g. '${normalized.removePrefix("./")}')."
    }
    require(!normalized.startsWith("//")) {
      val remainder = normalized.removePrefix("//")
      "Target address '$raw' is root-anchored ('//'), which must be resolved by TargetResolver before parsing. " +
        "TargetAddressParser accepts only canonical root-relative addresses (e.g. '$remainder')."
    }

    // A drive letter counts only when followed by '/' or end of string, so `a:b` stays a
    // module:target address rather than drive `a:`.
    val hasWindowsDrive = normalized.length >= 2 && normalized[0].isLetter() && normalized[1] == ':' && (normalized.length == 2 || normalized[2] == '/')
    val drivePrefix = if (hasWindowsDrive) normalized.substring(0, 2) else ""
    val pathWithoutDrive = if (hasWindowsDrive) normalized.substring(2) else normalized
    require(!pathWithoutDrive.contains("//")) {
      "Target address '$raw' contains consecutive slashes '//' which is not supported."
    }
    val segments = pathWithoutDrive.split('/')
    require(!segments.contains("..")) {
      "Target address '$raw' contains directory traversal '..' which is not supported in target addresses."
    }

    // The first colon splits module from target, so `app:x:y` yields target `x:y`, which passes
    // the separator check.
    val colonIndex = pathWithoutDrive.indexOf(':')
    if (colonIndex >= 0) {
      // Slashes are trimmed so `app/:lib` gives module `app`; the drive is restored so `C:/a:t`
      // gives module `C:/a`.
      val rawModulePart = (drivePrefix + pathWithoutDrive.substring(0, colonIndex)).trim('/')
      val targetPart = pathWithoutDrive.substring(colonIndex + 1).trim()

      require(targetPart.isNotBlank()) {
        "Target name after ':' cannot be blank in '$raw'."
      }
      require(!targetPart.contains('/') && !targetPart.contains('\\')) {
        "Target name after ':' cannot contain path separators in '$raw'."
      }

      // A module part of `.` (as in `.:target`) denotes the root module, whose canonical
      // identity is the empty module path.
      val modulePart = if (rawModulePart == ".") "" else rawModulePart
      validateModulePath(modulePart, raw)

      // An extension known to ArtifactKind makes an ExplicitArtifact; any other name, or one
      // without a dot, is a SubTarget.
      val ext = targetPart.substringAfterLast('.', "")
      val artifactKind = ArtifactKind.fromExtension(ext)
      return if (artifactKind != null) {
        TargetAddress.ExplicitArtifact(modulePart, targetPart, artifactKind)
      } else {
        TargetAddress.SubTarget(modulePart, targetPart)
      }
    }

    // A bare `.` denotes the root module (`.` → "").
    val reconstructed = drivePrefix + pathWithoutDrive
    var cleanPath = reconstructed.trim('/')
    if (cleanPath == "." || cleanPath.isEmpty()) cleanPath = ""

    // A `...` suffix is a recursive wildcard; `...` alone gives the root directory "", and
    // `a/b/...` gives `a/b`.
    if (cleanPath == "..." || cleanPath.endsWith("/...")) {
      val dir = cleanPath.removeSuffix("/...").removeSuffix("...")
      validateModulePath(dir, raw)
      return TargetAddress.Wildcard(dir)
    }

    val lastSlash = cleanPath.lastIndexOf('/')
    val lastSegment = if (lastSlash >= 0) cleanPath.substring(lastSlash + 1) else cleanPath
    val parentPath = if (lastSlash >= 0) cleanPath.substring(0, lastSlash) else ""
    val ext = lastSegment.substringAfterLast('.', "")

    if (ext.lowercase() in SOURCE_EXTENSIONS) {
      // The last `/src/` splits module from source path, e.g. `lib/src/test/A.kt` gives module
      // `lib` and source `src/test/A.kt`.
      val srcIndex = cleanPath.lastIndexOf("/src/")
      val (modulePart, sourcePart) = when {
        srcIndex >= 0 -> cleanPath.substring(0, srcIndex) to cleanPath.substring(srcIndex + 1)
        cleanPath.startsWith("src/") -> "" to cleanPath
        else -> parentPath to lastSegment
      }
      validateModulePath(modulePart, raw)
      // The regex is anchored, so only a source path starting with `src/test/`, `src/androidTest/`
      // or `src/testFixtures/` counts as test.
      val isTest = sourcePart.contains(TEST_SOURCE_DIR_REGEX)
      return TargetAddress.SourceFile(modulePart, sourcePart, isTest)
    }

    // Anything else is a module path; an empty or `.` input yields the root module "".
    validateModulePath(cleanPath, raw)
    return TargetAddress.Module(cleanPath)
  }
}
