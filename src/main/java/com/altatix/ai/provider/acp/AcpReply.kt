/*
 * Runs one prompt against an agent child process over JSON-RPC and returns its reply. run starts a
 * JsonRpcPeer and initializes with file and terminal capabilities turned off. It then opens a
 * session, picks a model, sends the framed prompt and polls until the answer arrives, the caller
 * cancels, or the agent goes silent too long. While it waits, the peer calls request and
 * notification on this object; both refresh heard, which the stall check reads. The peer is closed
 * in finally on every path.
 */
package com.altatix.ai.provider.acp

import com.altatix.ai.AiFailure
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import tools.jackson.databind.JsonNode

/**
 * One reply from an agent run as a child process and spoken to over JSON-RPC; it may not
 * read or write files or open a terminal.
 */
class AcpReply(
    private val command: List<String>,
    private val workDir: Path,
    private val env: Map<String, String>,
    private val stall: Long,
    private val onText: (String) -> Unit,
) : JsonRpcHandler {

    /**
     * Gathers every agent message chunk and is never cleared, so the returned text covers all
     * chunks since construction.
     */
    private val words = StringBuilder()

    /** A stall is silence, not an answer that runs long. */
    @Volatile
    private var heard = System.nanoTime()

    /**
     * Set by run before the first call; request does nothing while it is still null.
     */
    @Volatile
    private var peer: JsonRpcPeer? = null

    internal fun run(system: String, prompt: String, model: String, cancelled: () -> Boolean): AcpAnswer {
        // Builds the failure for an exited child, keeping at most 2000 characters of stderr.
        val p = JsonRpcPeer(command, workDir, env, this) { code, stderr -> RuntimeException("exit $code: ${stderr.take(2000)}") }
        peer = p
        try {
            p.call(
                "initialize",
                mapOf(
                    "protocolVersion" to PROTOCOL_VERSION,
                    "clientCapabilities" to mapOf("fs" to mapOf("readTextFile" to false, "writeTextFile" to false), "terminal" to false),
                    "clientInfo" to mapOf("name" to "wtfcode", "title" to "wtfcode", "version" to "1"),
                ),
            )
            val opened = p.call("session/new", mapOf("cwd" to workDir.toString(), "mcpServers" to emptyList<Any>()))
            // A missing or blank sessionId fails the run before any model choice.
            val id = opened.path("sessionId").asString("").takeIf(String::isNotBlank) ?: throw RuntimeException("the agent opened no session")
            val ran = choose(p, id, opened, model)
            // Restarts the silence clock so startup and model selection do not count toward the
            // stall.
            heard = System.nanoTime()
            val asked = p.request("session/prompt", mapOf("sessionId" to id, "prompt" to listOf(mapOf("type" to "text", "text" to framed(system, prompt)))))
            val result = await(p, id, asked, cancelled)
            // A result without stopReason counts as end_turn; max_tokens or max_turn_requests
            // still return the text but mark it cut.
            val reason = result.path("stopReason").asString("end_turn")
            if (reason == "refusal") throw AiFailure("AI_REFUSED", "The agent declined to answer this.")
            if (reason == "cancelled") throw AiFailure("AI_STOPPED", "Stopped.")
            val usage = result.path("usage")
            return AcpAnswer(
                text = words.toString(),
                model = ran,
                input = usage.path("inputTokens").asLong(0L),
                output = usage.path("outputTokens").asLong(0L),
                cached = usage.path("cachedReadTokens").asLong(0L),
                cut = reason in setOf("max_tokens", "max_turn_requests"),
            )
        } finally {
            p.close()
        }
    }

    /** A model the CLI could not use is a mistake, not a fallback to another one. */
    private fun choose(p: JsonRpcPeer, id: String, opened: JsonNode, model: String): String? {
        val options = opened.path("configOptions")
        // Takes the first config option whose category is model; current prefers its currentValue,
        // then models.currentModelId, else null.
        val picker = options.firstOrNull { it.path("category").asString("") == "model" }
        val current =
            picker?.path("currentValue")?.asString("")?.takeIf(String::isNotBlank)
                ?: opened.path("models").path("currentModelId").asString("").takeIf(String::isNotBlank)
        // A blank model, default, or the current one sends nothing and returns current, which may
        // be null.
        if (model.isBlank() || model == "default" || model == current) return current
        val offered = picker?.path("options")?.any { it.path("value").asString("") == model } ?: false
        val named = opened.path("models").path("availableModels").any { it.path("modelId").asString("") == model }
        when {
            // When both lists offer the model, the config option path wins; configId falls back to
            // model when the picker has no id.
            offered -> p.call("session/set_config_option", mapOf("sessionId" to id, "configId" to (picker?.path("id")?.asString("model")), "value" to model))
            named -> p.call("session/set_model", mapOf("sessionId" to id, "modelId" to model))
            else -> throw RuntimeException("model not found: $model")
        }
        return model
    }

    private fun await(p: JsonRpcPeer, id: String, asked: CompletableFuture<JsonNode>, cancelled: () -> Boolean): JsonNode {
        // Zero means no cancel has been sent. Polls every 250 ms. After a cancel the stall check
        // stops, and 10 s later AI_STOPPED is thrown if the agent has not answered.
        var requestedAt = 0L
        while (true) {
            try {
                return asked.get(POLL_MILLIS, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                val now = System.nanoTime()
                if (requestedAt == 0L && cancelled()) {
                    requestedAt = now
                    // A failed cancel notice is ignored; the grace deadline still applies.
                    runCatching { p.notify("session/cancel", mapOf("sessionId" to id)) }
                }
                if (requestedAt != 0L && now - requestedAt > STOP_GRACE_NANOS) throw AiFailure("AI_STOPPED", "Stopped.")
                // stall is in nanoseconds, compared with nanoTime differences; the message divides
                // by a billion, so 90_000_000_000 prints 90 s.
                if (requestedAt == 0L && now - heard > stall) throw RuntimeException("timed out: the agent said nothing for ${stall / 1_000_000_000} s")
            } catch (e: ExecutionException) {
                // Rethrows the peer's own failure rather than the wrapper.
                throw e.cause ?: e
            }
        }
    }

    /** Wraps the instructions and the transcript in tags and asks for a reply rather than actions. */
    private fun framed(system: String, prompt: String): String = buildString {
        // The instructions block is left out entirely when system is blank.
        if (system.isNotBlank()) append("<instructions>\n").append(system.trim()).append("\n</instructions>\n\n")
        append("<conversation>\n").append(prompt.trimStart()).append("\n</conversation>\n\n")
        append("Write the assistant's next reply to the conversation above. Change no files and run no commands.")
    }

    override fun request(id: JsonNode, method: String, params: JsonNode) {
        // Any request from the agent counts as activity for the stall check.
        heard = System.nanoTime()
        val p = peer ?: return
        if (method != "session/request_permission") return p.refuse(id, "$method is not offered here.")
        // Answers with the first option whose kind starts with reject, or cancelled when there is
        // none, so a non-reject option is never selected.
        val option = params.path("options").firstOrNull { it.path("kind").asString("").startsWith("reject") }?.path("optionId")?.asString("")
        val answer = if (option.isNullOrBlank()) mapOf("outcome" to "cancelled") else mapOf("outcome" to "selected", "optionId" to option)
        p.reply(id, mapOf("outcome" to answer))
    }

    override fun notification(method: String, params: JsonNode) {
        // Every notification refreshes heard, even those ignored below.
        heard = System.nanoTime()
        if (method != "session/update") return
        val update = params.path("update")
        if (update.path("sessionUpdate").asString("") != "agent_message_chunk") return
        val content = update.path("content")
        // A chunk with no type counts as text.
        if (content.path("type").asString("text") != "text") return
        val text = content.path("text").asString("")
        if (text.isEmpty()) return
        words.append(text)
        onText(text)
    }

    override fun exited(code: Int, stderr: String) = Unit

    companion object {
        const val PROTOCOL_VERSION = 1
        private const val POLL_MILLIS = 250L
        private const val STOP_GRACE_NANOS = 10_000_000_000L
    }
}
