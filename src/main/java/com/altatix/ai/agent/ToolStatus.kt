package com.altatix.ai.agent

/**
 * How a tool call ended, with the label it is stored under; unknown labels fall back to [SUCCESS].
 */
enum class ToolStatus(val label: String) {
    /** It ran, and this is what came back. */
    SUCCESS("returned"),

    /** It was not a thing that could be done, and nothing was done. */
    REFUSED("refused"),

    /** It did not produce an answer. */
    FAILED("failed"),

    /** It is on its way. */
    PENDING("pending"),

    /** It returned before it could finish. */
    PARTIAL("partial"),

    /** Whether it finished, or took effect, is not known. */
    UNKNOWN("unknown");

    /**
     * An unknown or misspelled label reads back as SUCCESS, not as an error.
     */
    companion object {
        /** The status with this label, or [SUCCESS] if no status has it. */
        fun of(label: String): ToolStatus =
            entries.find { it.label == label } ?: SUCCESS
    }
}
