package com.android.tools.lightbuild.private_.api

import java.util.regex.Pattern
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.resolver.Resolver

/**
 * Types plain scalars as bool (`true`/`false` only), int, float or null; everything else, such as
 * `yes`, `off` or a date, stays a string.
 */
class LumeYamlResolver : Resolver() {
  /**
   * Replaces SnakeYAML's default resolvers, so merge keys and timestamps aren't recognized.
   */
  override fun addImplicitResolvers() {
    addImplicitResolver(Tag.BOOL, Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$"), "tTfF")
    addImplicitResolver(Tag.INT, INT, "-+0123456789")
    addImplicitResolver(Tag.FLOAT, FLOAT, "-+.0123456789")
    addImplicitResolver(Tag.NULL, NULL, "~nN\u0000")
    // A null set of first characters lets the empty scalar resolve to null.
    addImplicitResolver(Tag.NULL, EMPTY, null)
  }
}
