package com.altatix.ai.agent

import com.altatix.ai.UntrustedData
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * One model tool: the specification it advertises, what crossing it
 * costs, and the function that answers.
 */
interface AgentTool {
    /** What the model asks for; unique within an agent. */
    val name: String

    /** What an operator reads; the name by default. */
    val title: String get() = name

    /** What the model reads; batchable tools get a note appended. */
    val description: String

    /** The tool's argument schema. */
    val parameters: JsonObjectSchema

    /** What crossing the tool costs around settled facts. */
    val effect: ToolEffect

    /** The same call may answer from the run's own memory. */
    val cacheable: Boolean get() = false

    /** Several calls in one step run at once instead of taking turns. */
    val batchable: Boolean get() = false

    /** An answer here ends the run. */
    val ends: Boolean get() = false

    /** The answer is not fenced as untrusted data. */
    val trusted: Boolean get() = false

    /** A timeout for this tool alone; null when none is set. */
    val timeoutMillis: Long? get() = null

    /** Runs the tool and produces its result. */
    suspend fun call(call: ToolCall): ToolResult

    /** Fences the text as untrusted unless the tool is trusted. */
    fun fenced(text: String): String = if (trusted) text else UntrustedData.fence(text, source = "tool:$name")

    /**
     * The advertised description gets the batch note only when batchable is set, so the model is
     * told it may group this call with other reads.
     */
    fun specification(): ToolSpecification =
        ToolSpecification.builder()
            .name(name)
            .description(if (batchable) "$description Batchable: call it together with other reads in one step." else description)
            .parameters(parameters)
            .build()
}
