package com.altatix.ai.turn

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.data.message.ChatMessage

/**
 * Hooks a turn loop calls around each step; every member but plan has a default, so an
 * implementation overrides only what it changes.
 */
interface TurnSteering {

    /** Called before each step to decide how it is run. */
    suspend fun plan(step: TurnStep): TurnPlan

    /** True when the turn has no room left for further steps. */
    fun exhausted(): Boolean = false

    /** Reword a tool's result before the model sees it. The result's text by default. */
    suspend fun told(call: TurnCall, result: ToolResult, ran: Boolean): String = result.text

    /**
     * Receives the calls a step made once it is done; does nothing by default.
     */
    fun stepped(calls: List<TurnCall>) {}

    /** When a turn ends with nothing said, the messages for one more model call whose text
     * becomes the answer. Return null to compose nothing. */
    suspend fun composing(base: List<ChatMessage>): List<ChatMessage>? = null

    /** What the model is told when it asks for a tool that was never offered.
     * By default a refusal that lists the known tools. */
    fun unknown(call: TurnCall, known: List<String>): ToolResult =
        ToolResult.refused("There is no tool named ${call.name}. Use one of: ${known.joinToString()}.")

    /** Called when a tool's arguments were not a readable JSON object. By
     * default a refusal asking the model to call it again. */
    fun unreadable(call: TurnCall): ToolResult =
        ToolResult.refused("The arguments were not a JSON object: call ${call.name} again with one.")

    /** Called when a tool is real but not offered in this step. */
    fun unoffered(call: TurnCall): ToolResult =
        ToolResult.refused("${call.name} is not offered in this step, so it was not run.")
}
