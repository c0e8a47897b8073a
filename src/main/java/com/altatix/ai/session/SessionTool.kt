package com.altatix.ai.session

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool backed by a suspend function over the call's arguments. [acts] decides whether its
 * [effect] is [ToolEffect.ACT] or [ToolEffect.READ].
 *
 * ```
 * val echo = SessionTool(
 *   name = "echo",
 *   description = "Echo back the text you are given",
 *   parameters = JsonObjectSchema.builder()
 *     .addStringProperty("text", "what to echo")
 *     .required("text")
 *     .build(),
 * ) { arguments -> arguments.get("text")?.asString().orEmpty() }
 * ```
 */
class SessionTool(
    override val name: String,
    override val description: String,
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build(),
    /** Whether the call changes anything outside the session. */
    val acts: Boolean = false,
    override val batchable: Boolean = false,
    override val cacheable: Boolean = false,
    override val ends: Boolean = false,
    override val trusted: Boolean = false,
    val run: suspend (arguments: JsonNode) -> String,
) : AgentTool {
    /**
     * Recomputed from acts on each read, so a tool built with the default acts = false is treated
     * as READ, and only an explicit acts = true makes it ACT.
     */
    override val effect: ToolEffect
        get() = if (acts) ToolEffect.ACT else ToolEffect.READ

    /**
     * Every call is reported as a success carrying the function's returned string; nothing here
     * catches an exception thrown by run, so it leaves call as thrown rather than as a failed
     * result.
     */
    override suspend fun call(call: ToolCall): ToolResult =
        ToolResult.success(run(call.arguments))
}
