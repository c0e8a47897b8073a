/*
 * Tests GeminiModels against an HTTP server script started once for the class and closed in
 * @AfterAll. The server accepts only KEY, and a prompt of the form "fail <status> <message>" makes
 * it return that error. Each test points models at server.url, with gemini-2.5-flash as the main
 * model and gemini-2.5-flash-lite as the light one. Tests assert replies, failure codes, retry
 * flags and the usage rows. The last test calls the thinkingConfig and tokens helpers directly.
 */
package com.altatix.ai.provider.api

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.provider.StandInServer
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.googleai.GoogleAiGeminiTokenUsage
import java.nio.file.Path
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GeminiModelsTest {
    @TempDir
    lateinit var dir: Path

    private val usage by lazy { UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), Pricing(Pricing.BUILT_IN, "test")) }

    /**
     * Rows are written behind the calls, so they are flushed before the temp folder is removed.
     */
    @AfterEach
    fun written() = usage.flush()

    /**
     * Positional arguments: the key, the name of its environment variable, the main model and the
     * light model.
     */
    private fun gemini(key: String = KEY) = GeminiModels(
        AiSettings(key, "GEMINI_API_KEY", "gemini-2.5-flash", "gemini-2.5-flash-lite", timeout = Duration.ofSeconds(10)),
        usage, baseUrl = server.url)

    private fun ask(text: String) = ChatRequest.builder().messages(UserMessage.from(text)).build()

    private fun failure(block: suspend () -> Any) = assertFailsWith<AiFailure> { runBlocking { block() } }

    @Test
    fun `the key checks, chat goes to the light model, a stream reaches onText in order, and thoughts count as output`() = runBlocking {
        val models = gemini()
        assertEquals("You said: ping", models.check(ask("ping")).aiMessage().text())
        assertEquals("You said: title this please", models.chat("title", ask("title this please"), "t").aiMessage().text())
        val said = mutableListOf<String>()
        val streamed = models.stream("answer", ask("hello there model"), "t", { false }) { said += it }
        assertEquals("You said: hello there model", streamed.aiMessage().text())
        assertTrue(said.size > 1)
        assertEquals(streamed.aiMessage().text(), said.joinToString(""))
        val calls = usage.calls().sortedBy { it.purpose }
        // The single flash-lite row sorts last by purpose and is the title chat. Output counts:
        // answer 5 reply words plus 3 question words = 8; check 3 + 1 = 4; title 5 + 3 = 8.
        assertEquals(listOf("gemini-2.5-flash", "gemini-2.5-flash", "gemini-2.5-flash-lite"), calls.map { it.model })
        // The reply's words plus the thoughts (the question's words).
        assertEquals(listOf(8L, 4L, 8L), calls.map { it.outputTokens })
        assertTrue(calls.all { it.ok && it.provider == "gemini" && it.inputTokens > 0 })
    }

    @Test
    fun `a missing model retires the light model, and a wrong key is AI_PROVIDER_AUTH without the main model`() = runBlocking {
        val models = gemini()
        assertEquals("AI_MODEL_NOT_FOUND", failure { models.chat("title", ask("fail 404 models/x is not found"), null) }.code)
        // One row each: the light model failed first, then the main model was tried with the same
        // prompt and failed too.
        assertEquals(listOf("gemini-2.5-flash", "gemini-2.5-flash-lite"), usage.calls().map { it.model }.sorted())
        models.chat("title", ask("again"), null)
        // After the 404 the light model is retired, so a later title chat goes to the main model
        // and succeeds.
        assertEquals("gemini-2.5-flash", usage.calls().single { it.ok }.model)

        val refused = gemini("wrong-key")
        assertEquals("AI_PROVIDER_AUTH", failure { refused.chat("title", ask("hi"), null) }.code)
        // The bad key fails on the light model and the main model is not tried, which makes 2 + 1
        // + 1 = 4 rows.
        assertEquals("gemini-2.5-flash-lite", usage.calls().single { it.failure == "AI_PROVIDER_AUTH" }.model)
        assertEquals(4, usage.calls().size)
    }

    @Test
    fun `a rate limit is tried three times, a used-up daily quota once`() = runBlocking {
        val models = gemini()
        val limited = failure { models.stream("answer", ask("fail 429 Resource has been exhausted"), null, { false }) {} }
        assertEquals("AI_RATE_LIMITED" to true, limited.code to limited.retryable)
        // A retryable 429 is attempted three times, each attempt recorded as its own row.
        assertEquals(3, usage.calls().size)
        // Not retried, not even inside the client.
        val (daily, took) = measureTimedValue {
            failure { models.check(ask("fail 429 Quota exceeded for metric GenerateRequestsPerDay")) }
        }
        // The time limit shows there was no backoff wait before the call failed.
        assertTrue(took < 900.milliseconds, "$took")
        assertEquals("AI_RATE_LIMITED" to false, daily.code to daily.retryable)
        assertEquals(4, usage.calls().size)
    }

    @Test
    fun `thinking is a level on Gemini 3, a budget on 2_5, nothing before, and thoughts are added only when the total has room`() {
        fun level(model: String, level: String) = GeminiModels.thinkingConfig(model, level)?.thinkingLevel()
        // The "models/" prefix and letter case are ignored, and "minimal" comes out as "low".
        assertEquals("low", level("models/Gemini-3-Pro", "minimal"))
        // On this model "medium" comes out as "high".
        assertEquals("high", level("gemini-3-pro-preview", "medium"))
        assertEquals("medium", level("gemini-flash-latest", "medium"))
        assertEquals(1024, GeminiModels.thinkingConfig("gemini-2.5-flash", "low")?.thinkingBudget())
        // A 2.0 model gets no thinking config, and "default" gets none on any model.
        assertNull(GeminiModels.thinkingConfig("gemini-2.0-flash", "high"))
        assertNull(GeminiModels.thinkingConfig("gemini-3-flash", "default"))

        fun usage(total: Int?) = GoogleAiGeminiTokenUsage.builder()
            .inputTokenCount(100).outputTokenCount(50).thoughtsTokenCount(30).totalTokenCount(total).build()
        // 180 = 100 + 50 + 30 leaves room for the thoughts, so output is 50 + 30 = 80.
        assertEquals(100L to 80L, GeminiModels.tokens(usage(180)))
        // A total of 150 = 100 + 50 already holds everything, so the 30 thoughts are not added and
        // output stays 50.
        assertEquals(100L to 50L, GeminiModels.tokens(usage(150)))
    }

    companion object {
        private const val KEY = "AIza-stand-in-key"
        /**
         * Started when the class loads and shared by all its tests; --key sets the only key the
         * server accepts.
         */
        private val server = StandInServer("gemini-server", "--key", KEY)

        @JvmStatic
        @AfterAll
        fun stop() = server.close()
    }
}
