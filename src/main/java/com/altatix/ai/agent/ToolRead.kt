package com.altatix.ai.agent

/**
 * One of the model's tool calls and the record of it.
 */
data class ToolRead(
    val tool: String,
    val arguments: String,
    /** What the model said before making the call, if anything. */
    val said: String? = null,
    val outputs: List<ToolOutput> = emptyList(),
)
