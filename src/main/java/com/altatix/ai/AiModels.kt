package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * The seam for this module. Callers depend on this rather than on a concrete client, so a test
 * can drop in a scripted implementation.
 *
 * [stream] and [chat] raise [AiFailure] when a call can't produce text.
 *
 * Each call carries a [purpose] — a short tag like "agent.turn" or "annotate.situation" — for
 * accounting, and an optional [turnId] so a per-turn budget can be checked and charged.
 */
interface AiModels {
    fun status(): AiStatus
    val settings: AiSettings

    /**
     * Tokens reach onText as they arrive; cancelled is a poll the implementation may check between
     * them, so a stopped turn can end early.
     */
    suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String? = null,
        cancelled: () -> Boolean = { false },
        onText: (String) -> Unit,
    ): ChatResponse

    /** The same deal as [stream], with no tokens to hand back as they arrive. */
    suspend fun chat(purpose: String, request: ChatRequest, turnId: String? = null): ChatResponse

    /**
     * A view of these models under a different model choice. Returns the same object when the
     * choice changes nothing, which is what this default does.
     */
    fun choosing(choice: ModelChoice): AiModels = this

    /**
     * STOPPED is a code for AiFailure, so callers can match a stopped call by code rather than by
     * message.
     */
    companion object {
        const val STOPPED = "AI_STOPPED"
    }
}
