package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunctionException

/** SkyFunction-boundary wrapper for [LightbuildEvaluationException]. */
class LightbuildSkyFunctionException(
  cause: LightbuildEvaluationException,
  transience: SkyFunctionException.Transience = SkyFunctionException.Transience.PERSISTENT,
) : SkyFunctionException(cause, transience)
