package com.altatix.ai

import tools.jackson.core.JacksonException
import tools.jackson.core.JsonParser
import tools.jackson.databind.JsonNode

/**
 * Tolerant access to the JSON a model returns, which may come wrapped in prose or a code fence.
 */
object ModelJson {

    /**
     * Only a fence at the very start or very end is removed; backticks inside the reply stay.
     */
    private val FENCE = Regex("""^```[A-Za-z0-9_-]*\s*\n?|\n?```$""")
    private val WHITESPACE = Regex("\\s+")

    /** Strips a Markdown code fence from around the reply. */
    fun unfenced(reply: String): String = reply.trim().replace(FENCE, "").trim()

    /**
     * The JSON object a reply contains, cut out of any surrounding prose.
     *
     * Each opening brace is tried in turn: the first one that parses to a non-empty object wins,
     * and a brace that parses to something else (or an empty object) moves the search on to the
     * next brace. A parse error ends the search. When no object was found this way, the text
     * from the first opening brace to the last closing brace is returned, or null if there is none.
     */
    fun objectIn(reply: String): String? {
        var start = reply.indexOf('{')
        while (start >= 0) {
            when (val found = objectAt(reply, start)) {
                is Found.Whole -> return found.text
                // A parse error stops trying later braces and falls through to the first-to-last
                // brace span.
                Found.Broken -> break
                Found.None -> {}
            }
            start = reply.indexOf('{', start + 1)
        }
        val first = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        // Needs a closing brace after the first opening one; for "a {x} b" this yields "{x}",
        // which may still not parse.
        return if (first in 0..<end) reply.substring(first, end + 1) else null
    }

    /**
     * What reading a value at one brace yields: a whole non-empty object with its text,
     * a parse error, or a value that is not a usable object.
     */
    private sealed interface Found {
        data class Whole(val text: String) : Found
        data object Broken : Found
        data object None : Found
    }

    /** Parses one value starting at [start]; the object's text ends where the parser stopped. */
    private fun objectAt(text: String, start: Int): Found {
        val rest = text.substring(start)
        Json.mapper.createParser(rest).use { parser ->
            return try {
                val node = parser.readValueAsTree<JsonNode>()
                // An empty object counts as not found, so a placeholder like {} in prose does not
                // hide a later real object.
                if (node == null || !node.isObject || node.isEmpty) {
                    Found.None
                } else {
                    // The parser stops right after the object's closing brace, so its char offset
                    // is the object's length within rest; trailing prose is dropped.
                    Found.Whole(rest.substring(0, parser.currentLocation().charOffset.toInt()))
                }
            } catch (_: JacksonException) {
                Found.Broken
            }
        }
    }

    /** The reply as a JSON object, or null when it isn't one. */
    fun read(reply: String): JsonNode? {
        // Parse failures and replies without braces both give null rather than throwing.
        val node = runCatching { Json.mapper.readTree(objectIn(reply) ?: return null) }.getOrNull()
        return node?.takeIf { it.isObject }
    }

    /**
     * A text field with whitespace runs collapsed, cut to at most [max] characters, or null when
     * absent, blank or the wrong type.
     */
    fun text(node: JsonNode?, field: String, max: Int): String? =
        node?.get(field)
            ?.takeIf(JsonNode::isString)
            ?.asString()
            ?.replace(WHITESPACE, " ")
            ?.trim()
            ?.take(max)
            ?.takeIf(String::isNotEmpty)

    fun string(node: JsonNode?, field: String): String? =
        node?.get(field)?.takeIf(JsonNode::isString)?.asString()

    /**
     * Non-string elements and blank strings are dropped, so the list can be shorter than the
     * array.
     */
    fun strings(node: JsonNode?, field: String): List<String> =
        node?.get(field)
            ?.takeIf(JsonNode::isArray)
            ?.mapNotNull { el ->
                el.takeIf(JsonNode::isString)?.asString()?.trim()?.takeIf(String::isNotEmpty)
            }
            ?: emptyList()

    /**
     * Returns an empty list when the field is missing or is not an array.
     */
    fun array(node: JsonNode?, field: String): List<JsonNode> =
        node?.get(field)?.takeIf(JsonNode::isArray)?.toList() ?: emptyList()
}
