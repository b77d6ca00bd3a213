package com.android.tools.lightbuild.internal.api.util

/**
 * Thrown when a target identifier does not conform to the expected Lume target format: either
 * `//<module>:<target>` or `<module>:<target>`.
 */
class InvalidTargetPathException(
    val targetPath: String,
    message: String =
        "Invalid target format '$targetPath'. Target specifications must follow " +
            "'//<module>:<target>' or '<module>:<target>' (e.g. '//app:main' or 'app:main').",
) : IllegalArgumentException(message)
