// Stand-in for the JVM platform plugin's Skyframe side (plugins are outside code, loaded by class
// name from META-INF/lightbuild/plugin.yaml): called members only.
package org.melrator.stubs.jvmplugin

import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin

/** Contributes no extensions and no artifacts: the [SkyframePlugin] defaults. */
class JvmSkyframePlugin : SkyframePlugin
