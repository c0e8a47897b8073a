package com.altatix.ai.session

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage

/**
 * The live conversation handed to an observer.
 *
 * An observer can read the messages, prepare the conversation, record notes and results,
 * and add a reply.
 */
interface SessionContext {
    /** Everything the conversation holds so far, in order. */
    fun messages(): List<ChatMessage>

    /**
     * Prepare the conversation. [tokens] is the current token count, if the caller has one.
     */
    suspend fun prepare(tokens: Int?)

    /** Record a note. */
    fun note(text: String)

    /**
     * Record the outcome of an action. [line] defaults to the first line of [text].
     */
    fun result(id: String, tool: String, text: String, outcome: String, line: String = text.lineSequence().firstOrNull() ?: "")

    /** Add the agent's own reply. */
    fun reply(reply: AiMessage)

    /** The readable form of [messages]. */
    fun asText(): String = messages().joinToString("\n\n") { message ->
        when (message) {
            is UserMessage -> message.contents()
                .filterIsInstance<TextContent>()
                .joinToString("\n") { it.text() }
            is AiMessage -> {
                // Text that is null, empty or only whitespace is dropped, so a reply made only of
                // tool calls renders just its "Called" lines.
                val words = message.text()?.trim()?.takeIf { it.isNotEmpty() }
                // A null or empty request list also yields null, so listOfNotNull leaves no stray
                // blank line.
                val calls = message.toolExecutionRequests()?.takeIf { it.isNotEmpty() }
                    ?.joinToString("\n") { request ->
                        "Called ${request.name()} ${request.arguments() ?: ""}"
                    }
                // Both parts join with a newline, for example "Checking\nCalled search {}"; with
                // neither present the message renders as "".
                listOfNotNull(words, calls).joinToString("\n")
            }
            is ToolExecutionResultMessage -> "Result of ${message.toolName()}:\n${message.text()}"
            else -> ""
        }
    }.trim()
}
