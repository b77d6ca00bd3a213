/*
 * Keeps an in-memory registry of RegisteredTarget lists keyed by target path and command, and
 * answers exact lookups and '...' wildcard lookups over it. Paths are trimmed, unquoted through
 * LumePaths and given forward slashes both when stored and when looked up, so a\b and a/b reach
 * the same key. Every method that touches the map is synchronized on the instance. Lookups return
 * copied lists, so later registrations do not change a list a caller already holds.
 */
package org.melrator.core.lifecycle

import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.TargetKey
import com.android.tools.lightbuild.internal.api.TargetManager
import com.android.tools.lightbuild.internal.api.util.LumePaths

class TargetManagerImpl : TargetManager {
    private val targetMap = mutableMapOf<TargetKey, MutableList<RegisteredTarget>>()

    private fun normalizeTarget(path: String): String {
        return LumePaths.unquote(path.trim()).replace('\\', '/')
    }

    @Synchronized
    override fun registerTarget(targetPath: String, command: String, target: RegisteredTarget) {
        val finalTargetName = normalizeTarget(targetPath)
        val key = TargetKey(finalTargetName, command)
        val targets = targetMap.getOrPut(key) { mutableListOf() }

        // Rejects a repeated task name under the same path and command, but the same name may
        // still be registered under another command or path.
        if (targets.any { it.taskName == target.taskName }) {
            throw RuntimeException("a task ${target.taskName} is already registered for target path $targetPath and command $command")
        }
        targets.add(target)
    }

    @Synchronized
    override fun getTargets(targetPath: String, command: String): List<RegisteredTarget> {
        val finalTargetName = normalizeTarget(targetPath)
        // "..." and "<path>/..." are wildcard patterns matching multiple targets.
        if (finalTargetName == "..." || finalTargetName.endsWith("/...")) {
            return getAllTargets(finalTargetName)
                .filter { (key, _) -> key.command == command }
                .values.flatten()
        }
        return targetMap[TargetKey(finalTargetName, command)]?.toList() ?: emptyList()
    }

    @Synchronized
    override fun getAllTargets(prefix: String): Map<TargetKey, List<RegisteredTarget>> {
        val finalPrefix = normalizeTarget(prefix)
        // An empty prefix or a bare '...' returns every entry for every command.
        if (finalPrefix.isEmpty() || finalPrefix == "...") {
            return targetMap.mapValues { it.value.toList() }
        }

        val isRecursive = finalPrefix.endsWith("/...")
        val basePrefix = if (isRecursive) {
            // For 'app/...' the base is 'app', which matches 'app', 'app/lib' and 'app:build' but
            // not 'application'.
            finalPrefix.removeSuffix("...").removeSuffix("/")
        } else {
            finalPrefix
        }

        return targetMap.filterKeys { key ->
            val targetPath = key.targetPath
            if (isRecursive) {
                targetPath == basePrefix ||
                        targetPath.startsWith("$basePrefix/") ||
                        targetPath.startsWith("$basePrefix:")
            } else {
                // Without the '/...' suffix only the exact path matches, with no matching on
                // children.
                targetPath == basePrefix
            }
        }.mapValues { it.value.toList() }
    }

    @Synchronized
    override fun toString(): String {
        if (targetMap.isEmpty()) {
            return "TargetManagerImpl(empty)"
        }

        val sb = StringBuilder("TargetManagerImpl(\n")
        // Sorting on the joined path and command keeps the output order the same from call to
        // call, whatever order the map holds.
        targetMap.entries.sortedBy { it.key.targetPath + it.key.command }.forEach { (key, targets) ->
            targets.forEach { target ->
                sb.append("  '${key.targetPath} -> ${key.command}' => '${target.taskName}'\n")
            }
        }
        sb.append(")")
        return sb.toString()
    }
}
