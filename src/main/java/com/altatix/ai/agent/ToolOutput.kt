package com.altatix.ai.agent

/**
 * One of the things a tool produced, kept apart from the text it reported.
 *
 * [kind] names what sort of thing it is; interpreting [value] stays with the caller.
 */
data class ToolOutput(
    val kind: String,
    /** Whatever the tool produced. */
    val value: Any?,
) {
    /**
     * Known values for kind; kind is a plain String, so a tool may use others.
     */
    companion object {
        const val SUMMARY = "summary"
        const val LOCATIONS = "locations"
        const val CARD = "card"
    }
}
