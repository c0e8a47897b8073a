/*
 * Tests OpenAiModels against an HTTP server script started once for the class, with the API under
 * "/v1". A prompt of the form "fail <status> <message>" makes the server return that error. Tests
 * cover check, chat and stream, tool calls, and the light model being dropped after a 404. They
 * also cover how failures are classified and flagged for retry, that the key is removed from
 * logged failures, stopping a stream, and the no-key case. Usage rows are read back from a
 * per-test recorder that is flushed after each test.
 */
package com.altatix.ai.provider.api

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.provider.StandInServer
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenAiModelsTest {
    @TempDir
    lateinit var dir: Path

    private val usage by lazy { UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), Pricing(Pricing.BUILT_IN, "test")) }

    @AfterEach
    fun written() = usage.flush()

    /**
     * A null key is allowed so the no-key test can build models that refuse every call.
     */
    private fun openAi(key: String? = KEY) = OpenAiModels(
        AiSettings(key, "OPENAI_API_KEY", "gpt-4.1", "gpt-4o-mini", timeout = Duration.ofSeconds(10), provider = AiSettings.OPENAI),
        usage, baseUrl = "${server.url}/v1")

    private fun ask(text: String, vararg tools: ToolSpecification) =
        ChatRequest.builder().messages(UserMessage.from(text)).toolSpecifications(*tools).build()

    private fun failure(block: suspend () -> Any) = assertFailsWith<AiFailure> { runBlocking { block() } }

    @Test
    fun `the key checks, chat goes to the light model, a stream reaches onText in order, and each call is recorded`() = runBlocking {
        val models = openAi()
        assertEquals("You said: ping", models.check(ask("ping")).aiMessage().text())
        val read = ToolSpecification.builder().name("read_file").description("Reads a file").build()
        val called = models.chat("title", ask("""call read_file {"path": "a.kt"}""", read), "t").aiMessage()
        // Unlike the answer text, the arguments are passed through as sent, space included.
        assertEquals("read_file" to """{"path": "a.kt"}""", called.toolExecutionRequests().single().let { it.name() to it.arguments() })
        val said = mutableListOf<String>()
        val streamed = models.stream("answer", ask("hello there model"), "t", { false }) { said += it }
        assertEquals("You said: hello there model", streamed.aiMessage().text())
        assertTrue(said.size > 1)
        assertEquals(streamed.aiMessage().text(), said.joinToString(""))
        val calls = usage.calls().sortedBy { it.purpose }
        // Purposes in sort order: answer, key-check, title. The title chat is the one that ran on
        // the light model.
        assertEquals(listOf("answer", "key-check", "title"), calls.map { it.purpose })
        assertEquals(listOf("gpt-4.1", "gpt-4.1", "gpt-4o-mini"), calls.map { it.model })
        // Only the first two rows: "You said: hello there model" is 5 words and "You said: ping"
        // 3; the title row answered with a tool call.
        assertEquals(listOf(5L, 3L), calls.take(2).map { it.outputTokens })
        assertTrue(calls.all { it.ok && it.provider == "openai" && it.inputTokens > 0 })
    }

    @Test
    fun `a missing model retires the light model, a refused key is passed on without the main model`() = runBlocking {
        val models = openAi()
        assertEquals("AI_MODEL_NOT_FOUND", failure { models.chat("title", ask("fail 404 The model does not exist"), null) }.code)
        // The light model failed with a 404, then the main model was tried and failed too.
        assertEquals(listOf("gpt-4.1", "gpt-4o-mini"), usage.calls().map { it.model }.sorted())
        models.chat("title", ask("again"), null)
        assertEquals("gpt-4.1", usage.calls().single { it.ok }.model)

        val refused = openAi("sk-wrong-key-0000")
        assertEquals("AI_PROVIDER_AUTH", failure { refused.chat("title", ask("hi"), null) }.code)
        // A refused key is not retried on the main model, which makes 2 + 1 + 1 = 4 rows.
        assertEquals("gpt-4o-mini", usage.calls().single { it.failure == "AI_PROVIDER_AUTH" }.model)
        assertEquals(4, usage.calls().size)
    }

    @Test
    fun `failures are classified, the key is kept out of the log, and a stop ends the stream`() = runBlocking {
        val models = openAi()
        val limited = failure { models.check(ask("fail 429 Rate limit reached for requests")) }
        assertEquals("AI_RATE_LIMITED" to true, limited.code to limited.retryable)
        val quota = failure { models.check(ask("fail 429 insufficient_quota: You exceeded your current quota")) }
        // Both are 429s, but an exhausted quota is marked not retryable.
        assertEquals("AI_RATE_LIMITED" to false, quota.code to quota.retryable)
        assertEquals("AI_MODEL_NOT_FOUND", failure { models.check(ask("fail 404 no such model")) }.code)
        // The server's message carries the key, so the test can check the key is removed from the
        // recorded log.
        val down = failure { models.check(ask("fail 500 The server had an error with key $KEY")) }
        assertEquals("AI_PROVIDER_UNAVAILABLE" to true, down.code to down.retryable)
        val logged = usage.calls().single { it.failure == "AI_PROVIDER_UNAVAILABLE" }.failureLog.orEmpty()
        // The message text is kept in the log while the key is removed.
        assertTrue("The server had an error" in logged && KEY !in logged, logged)

        var polls = 0
        // polls++ > 0 is false on the first poll and true from the second, so the stream starts
        // and is then stopped.
        assertEquals("AI_STOPPED", failure { models.stream("answer", ask("a long answer"), null, { polls++ > 0 }) {} }.code)
        assertEquals(4, usage.calls().size)
    }

    @Test
    fun `without a key every call is AI_OFF and nothing is sent or recorded`() = runBlocking {
        val off = openAi(key = null)
        // Each entry point fails the same way without a key.
        assertEquals("AI_OFF", failure { off.check(ask("hi")) }.code)
        assertEquals("AI_OFF", failure { off.chat("title", ask("hi"), null) }.code)
        assertEquals("AI_OFF", failure { off.stream("answer", ask("hi"), null, { false }) {} }.code)
        // No row is recorded for any of the three refused calls.
        assertEquals(0, usage.calls().size)
    }

    companion object {
        private const val KEY = "sk-stand-in-key-1234"
        /**
         * --key sets the only key the server accepts, so "sk-wrong-key-0000" is rejected.
         */
        private val server = StandInServer("openai-server", "--key", KEY)

        @JvmStatic
        @AfterAll
        fun stop() = server.close()
    }
}
