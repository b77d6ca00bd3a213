/*
 * Provides a single shared listener that ignores every export callback.
 */
package org.melrator.ide.api

object EmptyOutputListener: ExportOutputListener
