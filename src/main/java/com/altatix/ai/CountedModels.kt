package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * A recording [AiModels] decorator: each call is timed, its tokens read off the response, and
 * the result reported through [onCall]. The model is read at the call, so a choice dialled
 * mid-conversation is what gets recorded.
 */
class CountedModels(
    private val models: AiModels,
    private val onCall: (ModelUse) -> Unit,
) : AiModels {

    override fun status(): AiStatus = models.status()
    override val settings get() = models.settings

    // Keeps counting under the chosen view; returns this when the choice changes nothing.
    override fun choosing(choice: ModelChoice): AiModels {
        val under = models.choosing(choice)
        // Identity comparison: a view that changes nothing keeps this same decorator, so wrappers
        // don't stack on repeated choices.
        return if (under === models) this else CountedModels(under, onCall)
    }

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse =
        timed(purpose) { models.chat(purpose, request, turnId) }

    override suspend fun stream(purpose: String, request: ChatRequest, turnId: String?,
                                cancelled: () -> Boolean, onText: (String) -> Unit): ChatResponse =
        timed(purpose) { models.stream(purpose, request, turnId, cancelled, onText) }

    private suspend fun timed(purpose: String, call: suspend () -> ChatResponse): ChatResponse {
        val start = System.nanoTime()
        // If the call throws, onCall never runs, so only calls that return a response are
        // recorded.
        val resp = call()
        // A response without usage is recorded as zero input and output tokens, not skipped.
        val usage = resp.tokenUsage()
        onCall(ModelUse(
            purpose = purpose,
            // The model the settings name at the time of the call.
            model = models.settings.model,
            millis = (System.nanoTime() - start) / 1_000_000,
            inputTokens = usage?.inputTokenCount()?.toLong() ?: 0L,
            outputTokens = usage?.outputTokenCount()?.toLong() ?: 0L,
        ))
        return resp
    }
}
