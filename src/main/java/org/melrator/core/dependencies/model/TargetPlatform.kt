/*
 * Lists the two resolution targets; choosing ANDROID makes ResolutionContext default its JVM
 * environment to "android".
 */
package org.melrator.core.dependencies.model

enum class TargetPlatform {
    JVM,
    ANDROID
}
