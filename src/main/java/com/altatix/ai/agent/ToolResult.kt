package com.altatix.ai.agent

/**
 * Build through the companion functions so the status matches the wording; the constructor takes
 * any pairing.
 */
data class ToolResult(
    /** Text for the model. */
    val text: String,
    /** How the call ended. See [ToolStatus]. */
    val status: ToolStatus = ToolStatus.SUCCESS,
    /** What the call produced. Interpreting it stays with the caller. */
    val outputs: List<ToolOutput> = emptyList(),
) {
    /** The first line of [text], trimmed, or empty if there is none. */
    val summary: String get() = text.lineSequence().firstOrNull()?.trim().orEmpty()

    /**
     * Only success carries outputs; the other outcomes always leave them empty.
     */
    companion object {
        /** The call ran and this is what came back. */
        fun success(
            text: String,
            outputs: List<ToolOutput> = emptyList(),
        ): ToolResult {
            return ToolResult(text, ToolStatus.SUCCESS, outputs)
        }

        /** Nothing was done, and why. */
        fun refused(text: String): ToolResult {
            return ToolResult(text, ToolStatus.REFUSED)
        }

        /** The call broke before it answered. */
        fun failed(text: String): ToolResult {
            return ToolResult(text, ToolStatus.FAILED)
        }

        /** The call broke, and whether it took effect is not known. */
        fun unknown(text: String): ToolResult {
            return ToolResult(text, ToolStatus.UNKNOWN)
        }
    }
}
