/*
 * Skyframe key that also exposes the file it refers to.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyKey
import java.io.File

interface FileBackedKey : SkyKey {
    val file: File
}
