package com.altatix.ai.agent

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage

/**
 * Assigns an id to each tool call of one round's reply that has a null or blank id. Missing ids are
 * named deterministically (round + dispatch index), and only in that case is the reply rebuilt; a
 * reply whose ids are all present passes through unchanged.
 */
internal object ToolCallIds {
    fun named(reply: AiMessage, round: Int): AiMessage {
        val calls = reply.toolExecutionRequests() ?: emptyList()
        // Every call already has an id: nothing to rebuild.
        if (calls.none { it.id().isNullOrBlank() }) return reply
        // Real ids are collected before minting, so a minted id never duplicates one the model
        // supplied.
        val taken = calls.mapNotNull { it.id()?.takeIf(String::isNotBlank) }.toMutableSet()
        // Missing id: mint the deterministic id at this dispatch index, suffixed only if it would collide
        // with a real or already-minted id this round.
        val named = calls.mapIndexed { index, call ->
            if (!call.id().isNullOrBlank()) call
            else {
                // The suffix counter starts at 0, which means no suffix. If call_2_1 is already
                // taken, the minted id becomes call_2_1_1.
                val minted = generateSequence(0) { it + 1 }
                    .map { n -> id(round, index) + if (n == 0) "" else "_$n" }
                    .first { it !in taken }
                // Recording each minted id keeps later mints in the same reply from reusing it.
                taken += minted
                ToolExecutionRequest.builder()
                    .id(minted).name(call.name()).arguments(call.arguments()).build()
            }
        }
        // Rebuilding keeps the other fields of the reply and replaces only the call list, in its
        // original order.
        return reply.toBuilder().toolExecutionRequests(named).build()
    }

    /** The id of dispatch [index] on [round]. */
    fun id(round: Int, index: Int): String = "call_${round}_$index"
}
