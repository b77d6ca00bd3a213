// Stand-in for Bazel's ExtendedEventHandler (Bazel is not served by any registry): called members only.
package com.google.devtools.build.lib.events

/** Receives events posted during an evaluation. */
interface ExtendedEventHandler {
  /** An event that can be posted to the handler. */
  interface Postable
}
