/*
 * Maps an output name to the file where that output lives.
 */
package com.android.tools.lightbuild.internal.api

import java.io.File

interface OutputContainer {
  fun getLocation(outputName: String): File
}
