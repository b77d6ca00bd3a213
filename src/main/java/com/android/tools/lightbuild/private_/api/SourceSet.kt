/*
 * Names a source set; a non-null tested source set name marks it as a test set.
 */
package com.android.tools.lightbuild.private_.api

data class SourceSet(
    val name: String,
    val testedSourceSetName: String? = null,
) {
    val forTest = testedSourceSetName != null
}
