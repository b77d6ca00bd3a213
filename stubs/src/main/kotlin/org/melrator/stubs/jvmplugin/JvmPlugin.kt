// Stand-in for the JVM platform plugin (plugins are outside code, loaded by class name from
// META-INF/lightbuild/plugin.yaml): called members only.
package org.melrator.stubs.jvmplugin

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.configureDelegation

/** Takes group and version from the module config and builds the module through Gradle. */
class JvmPlugin : Plugin {
  override fun initialize(project: Project, metadata: CapabilityType, rawConfig: Map<String, Any?>) {
    rawConfig["group"]?.let { project.group = it.toString() }
    rawConfig["version"]?.let { project.version = it }
  }

  override fun apply(project: Project, metadata: CapabilityType) {
    project.tasks.register("build", GradleDelegatingTask::class.java) { configureDelegation(project, "build") }
  }
}
