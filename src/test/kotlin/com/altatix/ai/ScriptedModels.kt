package com.altatix.ai

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import dev.langchain4j.model.output.TokenUsage

/**
 * A stand-in for a model in tests: answers each call with the next reply the test laid out,
 * and records every request it was asked. A reply that is an exception is thrown instead.
 * Streaming hands the reply's text to onText word by word.
 */
class ScriptedModels(
    vararg replies: Any,
    override val settings: AiSettings = AiSettings(apiKey = "test-key", keySource = "test", model = "scripted-model"),
) : AiModels {
    /**
     * Replies are used in order, one per call. Running out fails with the number of the call.
     */
    private val replies = ArrayDeque(replies.toList())
    val asked = mutableListOf<ChatRequest>()

    /**
     * Always available and priced, whatever the settings.
     */
    override fun status(): AiStatus = AiStatus(true, "Scripted", settings.model, settings.keySource, priced = true)

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse = next(request)

    /**
     * Splitting after each space keeps the spaces, so "a b" streams as "a " and "b". A reply with
     * no text streams nothing.
     */
    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse = next(request).also { response ->
        response.aiMessage().text()?.split(Regex("(?<= )"))?.forEach(onText)
    }

    private fun next(request: ChatRequest): ChatResponse {
        asked += request
        // The request is recorded before the reply is taken, so asked also counts calls that threw
        // or found no reply left.
        return when (val reply = replies.removeFirstOrNull() ?: error("No reply left for call ${asked.size}")) {
            is Throwable -> throw reply
            is ChatResponse -> reply
            else -> say(reply.toString())
        }
    }

    /**
     * say reports as input tokens the number of space-separated pieces, so a null or empty text
     * still counts 1. It reports the tool calls plus one as output. With calls, the finish reason
     * defaults to TOOL_EXECUTION.
     */
    companion object {
        /** A reply that says [text], with [calls] as tool calls given as name to JSON arguments. */
        fun say(
            text: String?,
            vararg calls: Pair<String, String>,
            finish: FinishReason = if (calls.isEmpty()) FinishReason.STOP else FinishReason.TOOL_EXECUTION,
        ): ChatResponse = ChatResponse.builder()
            .aiMessage(
                AiMessage.builder()
                    .text(text)
                    .toolExecutionRequests(calls.map { (name, args) -> ToolExecutionRequest.builder().name(name).arguments(args).build() })
                    .build(),
            )
            .tokenUsage(TokenUsage(text.orEmpty().split(' ').size, calls.size + 1))
            .finishReason(finish)
            .modelName("scripted-model")
            .build()

        /** A reply that only calls tools. */
        fun calling(vararg calls: Pair<String, String>): ChatResponse = say(null, *calls)
    }
}
