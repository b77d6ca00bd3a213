/*
 * Settings contract with a single member, the repository handler that implementations must supply.
 */
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.artifacts.RepositoryHandler

interface Settings {
  val repositories: RepositoryHandler
}
