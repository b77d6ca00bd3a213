package com.android.tools.lightbuild.internal.api.skyframe

/** A failure while evaluating a Lightbuild Skyframe function. */
open class LightbuildEvaluationException(message: String?, cause: Throwable? = null) :
  Exception(message, cause)
