/*
 * Marker supertype bounding the type parameter of artifacts, keys and values.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

interface FileSystemType
