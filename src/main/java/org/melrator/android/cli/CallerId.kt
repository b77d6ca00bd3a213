/*
 * Values passed to the daemon as its --caller_id argument.
 */
package org.melrator.android.cli

enum class CallerId(val id: String) {
    ANDROID_CLI("android-cli"),
    IDE("ide"),
    LIGHTBUILD_CLI("lightbuild-cli"),
}
