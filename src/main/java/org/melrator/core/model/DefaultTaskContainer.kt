package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.Task
import com.android.tools.lightbuild.internal.api.TaskContainer
import com.android.tools.lightbuild.private_.api.DefaultTask

/**
 * Registry of tasks for a single project, kept in registration order.
 *
 * register(name, TaskClass::class.java) instantiates the task immediately.
 */
class DefaultTaskContainer : TaskContainer {

    /**
     * Names are unique keys, and iteration follows registration order.
     */
    private val tasks = mutableMapOf<String, Task>()

    /**
     * Register a task with the given name and type.
     *
     * Returns the existing task (after applying [configuration] to it) if one
     * with this name and a compatible type already exists.
     */
    override fun <T : Task> register(
        name: String,
        type: Class<T>,
        configuration: T.() -> Unit
    ): Task {
        // If already registered, return existing task (idempotent)
        tasks[name]?.let { existing ->
            if (type.isInstance(existing)) {
                // The existing task is kept, and configuration runs on it again. Configuration
                // blocks must tolerate being applied more than once.
                val typed = type.cast(existing)
                configuration.invoke(typed)
                return existing
            }

            // An incompatible type fails instead of replacing the registered task.
            throw IllegalArgumentException(
                "Task `$name` already exists with type ${existing::class.java.name}, " +
                        "cannot re-register as ${type.name}"
            )
        }

        // The type needs an accessible no-argument constructor. Otherwise reflection throws here.
        val task = type.getDeclaredConstructor().newInstance()
        (task as? DefaultTask)?.initName(name)

        // Configuration runs before the task is stored. If it throws, nothing is registered and a
        // later call starts fresh.
        configuration.invoke(task)
        tasks[name] = task
        return task
    }

    /**
     * Retrieve a task by name.
     *
     * @throws IllegalArgumentException if the task is not registered.
     */
    override fun getByName(name: String): Task {
        return tasks[name]
            ?: throw IllegalArgumentException("Task $name not found in project")
    }

    /**
     * Safe lookup  returns null instead of throwing.
     */
    override fun findByName(name: String): Task? = tasks[name]

    /**
     * All registered tasks.
     */
    val all: Collection<Task> get() = tasks.values
}
