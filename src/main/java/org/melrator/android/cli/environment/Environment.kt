package org.melrator.android.cli.environment

/**
 * Thin wrapper around environment variable and system property lookups.
 */
open class Environment {
  /**
   * Open so subclasses can replace the lookup; returns null when the variable is unset.
   */
  open fun get(name: String): String? = System.getenv(name)

  open fun getProperty(name: String): String? = System.getProperty(name)
}
