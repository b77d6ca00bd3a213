/*
 * Unchecked exception built with no message and no cause, so only its type carries meaning.
 */
package com.android.tools.lightbuild.internal.api

class SilentBuildException : RuntimeException()
