package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.UntrustedData
import com.altatix.ai.session.SessionWindow
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason

/**
 * Seam for compacting the session conversation: [summarize] turns a transcript into a summary, or
 * returns null when there is no summary.
 */
fun interface Summarizer {
    /**
     * Returns null when the model gives no usable summary, so callers must handle a missing
     * summary rather than an empty one.
     */
    suspend fun summarize(transcript: String): String?

    companion object {
        /**
         * A [Summarizer] backed by a real model call on [purpose], governed by [instructions]
         * (default [SessionWindow.SUMMARY_INSTRUCTIONS]). [UntrustedData.POLICY] is appended to the
         * instructions unless they already contain it. A length-limited completion returns null.
         */
        fun model(
            models: AiModels,
            purpose: String,
            instructions: String = SessionWindow.SUMMARY_INSTRUCTIONS,
        ): Summarizer = Summarizer { transcript ->
            // Append the policy only when the instructions do not already carry it.
            val system = if (instructions.contains(UntrustedData.POLICY)) instructions
            else instructions + "\n\n" + UntrustedData.POLICY
            // The transcript goes in as the user turn, kept apart from the system instructions so
            // its content is never read as instructions.
            val response = models.chat(
                purpose,
                ChatRequest.builder().messages(SystemMessage.from(system), UserMessage.from(transcript)).build(),
            )
            // Length-limited: no summary.
            if (response.finishReason() == FinishReason.LENGTH) null else response.aiMessage().text()
        }
    }
}
