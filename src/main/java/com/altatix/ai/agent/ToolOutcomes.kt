package com.altatix.ai.agent

/**
 * What a tool call becomes when running it fails instead of the tool returning a result.
 */
internal object ToolOutcomes {

    /**
     * The tool did not answer in time.
     *
     * A call that could have acted is reported as unknown, since it may have taken effect; a
     * read is reported as failed.
     */
    fun timedOut(tool: AgentTool, millis: Long): ToolResult {
        // Integer division drops the remainder: 90000 ms reads as 90 s, and anything under 1000 ms
        // reads as 0 s.
        val what = "${tool.name} took longer than ${millis / 1000} s and was stopped"
        // Only the effect's acts flag picks the outcome, so STATEFUL_READ times out as failed and
        // EXTERNAL as unknown.
        return if (tool.effect.acts) ToolResult.unknown(
            "UNKNOWN: $what part-way. It may have taken effect: check what it changed before trying again.",
        ) else ToolResult.failed(
            "FAILED: $what. Nothing was read: ask for less (a narrower query, a smaller range), or go on without it and say what you could not check.",
        )
    }

    /**
     * The tool threw.
     *
     * For an acting tool the outcome is unknown, since it may have taken effect; for a read it
     * simply failed.
     */
    fun threw(tool: AgentTool, reason: String): ToolResult = if (tool.effect.acts) ToolResult.unknown(
        "UNKNOWN: ${tool.name} failed part-way: $reason. It may have taken effect: check what it changed before trying again.",
    ) else ToolResult.failed(
        "FAILED: ${tool.name}: $reason",
    )

    /** The model wrote a tool call that could not be read as JSON: say how it should have written it. */
    fun unreadable(): ToolResult =
        ToolResult.refused(
            "That tool call could not be read as JSON, so it was not run.\n" +
                "Next: send it again, ending your reply with exactly one <tool_calls> block " +
                "that holds a JSON array of {\"name\": …, \"arguments\": {…}} objects, with nothing after it.",
        )
}
