package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * A connection to one model provider: it is given a finished request and returns the response.
 */
interface ProviderClient : AiModels {
    /**
     * Suspends until the provider answers; the request arrives already built.
     */
    suspend fun check(request: ChatRequest): ChatResponse
}
