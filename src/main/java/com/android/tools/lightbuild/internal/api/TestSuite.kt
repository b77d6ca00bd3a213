/*
 * Test suite contract with a name and a nullable runner, so a suite may declare no runner.
 */
package com.android.tools.lightbuild.internal.api

interface TestSuite {
  val name: String
  val runner: String?
}
