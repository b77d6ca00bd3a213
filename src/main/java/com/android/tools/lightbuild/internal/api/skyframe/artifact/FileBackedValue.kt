/*
 * Skyframe value that also exposes the file backing it.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyValue
import java.io.File

interface FileBackedValue : SkyValue {
    val file: File
}
