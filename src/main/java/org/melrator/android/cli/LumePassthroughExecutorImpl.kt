/*
 * Contains no code of its own: the two public execute overloads inherited from BaseLumeExecutor,
 * with matching signatures, implement both interface methods.
 */
package org.melrator.android.cli

import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader

class LumePassthroughExecutorImpl(
    lumeContext: LumeContext,
    distributionDownloader: LumeDistributionDownloader,
    callerId: CallerId = CallerId.ANDROID_CLI,
    plainOutput: Boolean = false,
) : BaseLumeExecutor(lumeContext, distributionDownloader, callerId, plainOutput),
    LumePassthroughExecutor
