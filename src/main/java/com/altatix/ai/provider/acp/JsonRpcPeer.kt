package com.altatix.ai.provider.acp

import com.altatix.ai.Json
import com.altatix.ai.provider.cli.StdioProcess
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * One agent process and the JSON-RPC channel to it. An answer is matched by its id and completes
 * the outstanding call; requests and notifications from the agent are routed to [JsonRpcHandler].
 * Frames are written through [StdioProcess].
 */
internal class JsonRpcPeer(
    command: List<String>,
    workDir: Path,
    env: Map<String, String>,
    private val handler: JsonRpcHandler,
    private val gone: (Int, String) -> Exception,
) : AutoCloseable {
    private val ids = AtomicLong()
    private val waiting = ConcurrentHashMap<Long, Pending>()
    private val process =
        StdioProcess(command, workDir, env, ::line, ::ended)

    /** Whether the agent process is still running. */
    val alive: Boolean
        get() = process.alive

    /** Send a request and wait up to [seconds] for its result. */
    fun call(method: String, params: Any?, seconds: Long = CALL_SECONDS): JsonNode {
        val answer = request(method, params)
        try {
            return answer.get(seconds, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            // The flag is false, so a running agent is not interrupted; completing the future
            // still drops it from the waiting map.
            answer.cancel(false)
            throw TimeoutException("$method timed out after $seconds s with no answer")
        } catch (e: ExecutionException) {
            // Unwraps the failure so callers see the JsonRpcError or the exit exception itself
            // rather than the wrapper.
            throw e.cause ?: e
        }
    }

    /** Send a request; the future completes when the agent answers it. */
    fun request(method: String, params: Any?): CompletableFuture<JsonNode> {
        val id = ids.incrementAndGet()
        val answer = CompletableFuture<JsonNode>()
        // Registered before sending, so an answer that arrives at once still finds its entry.
        waiting[id] = Pending(method, answer)
        // Forget the call however it ends: answered, refused, cancelled or the process gone.
        answer.whenComplete { _, _ -> waiting.remove(id) }
        process.send(
            mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params)
        )
        return answer
    }

    /** Send a notification that needs no reply. */
    fun notify(method: String, params: Any?) {
        process.send(
            mapOf("jsonrpc" to "2.0", "method" to method, "params" to params)
        )
    }

    /** Answer a request from the agent. */
    fun reply(id: JsonNode, result: Any?) {
        process.send(
            mapOf(
                "jsonrpc" to "2.0",
                "id" to raw(id),
                "result" to result,
            )
        )
    }

    /** Decline a request and say why. */
    fun refuse(id: JsonNode, message: String, code: Int = JsonRpcError.METHOD_NOT_FOUND) {
        process.send(
            mapOf(
                "jsonrpc" to "2.0",
                "id" to raw(id),
                "error" to mapOf("code" to code, "message" to message),
            )
        )
    }

    /** Close the agent process. */
    override fun close() {
        process.close()
    }

    /**
     * Echoes the agent's id in its own kind: a number stays a number, anything else is sent as a
     * string.
     */
    private fun raw(id: JsonNode): Any = if (id.isNumber) id.asLong() else id.asString("")

    private class Pending(val method: String, val answer: CompletableFuture<JsonNode>)

    companion object {
        /** How long a call waits for an answer unless told otherwise. */
        const val CALL_SECONDS = 60L
    }

    private fun line(raw: String) {
        val message = Json.mapper.readTree(raw)
        // Frames that are not JSON objects, such as arrays or bare values, are ignored.
        if (!message.isObject) return
        val method = message.path("method").asString("")
        val id = message.path("id")
        val addressed = !id.isMissingNode && !id.isNull
        when {
            // A frame with an id and no method is an answer; with both it is a request from the
            // agent.
            method.isEmpty() && addressed -> answered(id, message) // an answer to our call
            addressed -> handler.request(id, method, message.path("params"))
            method.isNotEmpty() -> handler.notification(method, message.path("params"))
        }
    }

    private fun answered(id: JsonNode, message: JsonNode) {
        // Our ids are positive longs, so a non-numeric id reads as -1 and is dropped, as is an
        // answer to a call already forgotten.
        val pending = waiting[id.asLong(-1)] ?: return
        val error = message.path("error")
        if (error.isMissingNode || error.isNull) {
            pending.answer.complete(message.path("result"))
        } else {
            // A missing code reads as 0 and a missing message as "refused"; the method is kept so
            // the error can name the call.
            pending.answer.completeExceptionally(
                JsonRpcError(error.path("code").asInt(0), error.path("message").asString("refused"), pending.method),
            )
        }
    }

    private fun ended(exit: Int, stderr: String) {
        val failure = gone(exit, stderr)
        // Fails every outstanding call with one shared exception so no caller waits out its full
        // timeout.
        for (call in waiting.values) call.answer.completeExceptionally(failure)
        handler.exited(exit, stderr)
    }
}
