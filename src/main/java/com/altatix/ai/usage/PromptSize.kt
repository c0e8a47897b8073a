/*
 * Estimates how many characters a chat request sends to a model, split into system-message
 * instructions, conversation history and tool specifications. The companion's of method walks the
 * messages once, then sums each tool's name, description and parameter text.
 */
package com.altatix.ai.usage

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Rough character counts of what was sent to the model, split by where the
 * characters came from. Estimates only, not token counts.
 */
data class PromptSize(
    val instructions: Long,
    val history: Long,
    val tools: Long,
    val toolCount: Int = 0,
) {
    /**
     * toolCount is not part of the sum; for example, 100 + 250 + 40 gives 350.
     */
    val total: Long get() = instructions + history + tools

    companion object {
        val NONE = PromptSize(instructions = 0, history = 0, tools = 0)

        /** Measures a [ChatRequest]. */
        fun of(request: ChatRequest): PromptSize {
            var instructions = 0L
            var history = 0L
            for (message in request.messages()) {
                // Non-text user content counts as zero. An AI message adds its text plus each tool
                // request's name and arguments. Any other message type falls back to its toString
                // length.
                when (message) {
                    is SystemMessage -> instructions += message.text().length
                    is UserMessage ->
                        history += message.contents()
                            .sumOf { ((it as? TextContent)?.text()?.length ?: 0).toLong() }
                    is AiMessage ->
                        history += (message.text()?.length ?: 0) +
                            message.toolExecutionRequests().sumOf { (it.name().length + (it.arguments()?.length ?: 0)).toLong() }
                    is ToolExecutionResultMessage -> history += message.text().length
                    else -> history += message.toString().length
                }
            }
            // A null tool list is treated as empty, so tools and toolCount are both 0.
            val specs = request.toolSpecifications() ?: emptyList()
            val tools = specs.sumOf { spec ->
                (spec.name().length +
                    (spec.description()?.length ?: 0) +
                    (spec.parameters()?.toString()?.length ?: 0)).toLong()
            }
            return PromptSize(instructions, history, tools, toolCount = specs.size)
        }
    }
}
