package com.altatix.ai.session

import tools.jackson.databind.JsonNode

/**
 * Typed reads over the model's tool arguments, tolerating numbers as strings,
 * `"true"`, and a bare string where a list was expected.
 */
object ToolArgs {

  /** Returns the trimmed value at [name], or `null` if it's absent, JSON null or blank. */
  fun text(args: JsonNode, name: String): String? =
      args[name]
          ?.takeUnless { it.isNull }
          ?.let { if (it.isString) it.asString() else it.toString() }
          ?.trim()
          ?.takeIf { it.isNotBlank() }

  /** Returns the value at [name], or throws [SessionRefusal]. */
  fun required(args: JsonNode, name: String): String = text(args, name) ?: throw SessionRefusal("$name is required.")

  fun int(args: JsonNode, name: String): Int? {
    val node = args[name] ?: return null
    if (node.isNull) return null
    if (node.isNumber) return node.asInt()
    // A string like " 42 " is accepted, while a non-numeric or fractional string gives null
    // instead of throwing.
    return node.asString().trim().toIntOrNull()
  }

  fun bool(args: JsonNode, name: String): Boolean? {
    val node = args[name] ?: return null
    if (node.isNull) return null
    if (node.isBoolean) return node.asBoolean()
    // Only "true" or "false" in any case are accepted, so "yes" or "1" give null.
    return node.asString().trim().lowercase().toBooleanStrictOrNull()
  }

  /**
   * Covers both a real array and the model collapsing a single string into
   * one. Blank entries are dropped.
   */
  fun list(args: JsonNode, name: String): List<String> {
    val node = args[name] ?: return emptyList()
    if (node.isArray) {
      // Non-string items such as numbers are kept as their JSON text, so 3 becomes "3".
      return node.mapNotNull { item ->
        (if (item.isString) item.asString() else item.toString()).trim().takeIf { it.isNotBlank() }
      }
    }
    // A lone scalar becomes a one-element list, and a blank or JSON-null value gives an empty
    // list.
    return text(args, name)?.let { listOf(it) } ?: emptyList()
  }
}
