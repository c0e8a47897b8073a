/*
 * Runs LocalModels and ProviderModels against a StandInServer started as "openai-server": one
 * shared by the whole class, and one per test where that test needs to stop it. Every LocalModels
 * gets its endpoint from LocalModels.endpoint, so the loopback check runs before any request is
 * made. Calls are recorded in a SQLite usage database inside the JUnit temp folder, and the
 * database is flushed after each test. The tests cover chat and streaming text, tool calls for a
 * model that refuses tools, settings read from the environment, endpoint normalising and the
 * remote check, and the installed-model listing.
 */
package com.altatix.ai.provider.local

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.ProviderModels
import com.altatix.ai.provider.StandInServer
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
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

class LocalModelsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The recorder is lazy because JUnit sets the lateinit dir only after the instance is built,
     * so building it in a plain initializer would read dir before it is set.
     */
    private val usage by lazy { UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), Pricing(Pricing.BUILT_IN, "test")) }

    /**
     * Calling flush creates the recorder even in tests that never used it, which works because dir
     * is set by then.
     */
    @AfterEach
    fun written() = usage.flush()

    /**
     * The endpoint comes from the shared server's URL with an empty environment map, so it passes
     * only because that URL counts as local.
     */
    private fun local(model: String) = LocalModels(
        AiSettings(null, "the local runtime", model, timeout = Duration.ofSeconds(10), provider = AiSettings.LOCAL,
            endpoint = LocalModels.endpoint(server.url, emptyMap())),
        usage)

    /**
     * Gives a request with one user message; with no tools passed, the request has no tool
     * specifications.
     */
    private fun ask(text: String, vararg tools: ToolSpecification) =
        ChatRequest.builder().messages(UserMessage.from(text)).toolSpecifications(*tools).build()

    @Test
    fun `a local model chats and streams, and its calls are recorded`() = runBlocking {
        val models = local("llama3.2")
        assertEquals("You said: hi", models.chat("title", ask("hi"), "t").aiMessage().text())
        val said = mutableListOf<String>()
        // The cancel check always answers false, and each streamed piece of text is collected into
        // said.
        val streamed = models.stream("answer", ask("hello there model"), "t", { false }) { said += it }
        assertEquals("You said: hello there model", streamed.aiMessage().text())
        // The reply arrives in more than one piece, and the pieces joined together are exactly the
        // final message.
        assertTrue(said.size > 1)
        assertEquals(streamed.aiMessage().text(), said.joinToString(""))
        // Sorting by purpose puts "answer" before "title", so the output tokens read 5 for the
        // streamed reply and 3 for the chat, the word counts of "You said: hello there model" and
        // "You said: hi".
        val calls = usage.calls().sortedBy { it.purpose }
        assertEquals(listOf("local/llama3.2"), calls.map { it.model }.distinct())
        assertEquals(listOf(5L, 3L), calls.map { it.outputTokens })
        assertTrue(calls.all { it.ok && it.provider == "local" })
    }

    @Test
    fun `a model that refuses tools gets them as text, and its calls still come back as tool requests`() = runBlocking {
        val models = local("tinyllama-notools")
        val read = ToolSpecification.builder().name("read_file").description("Reads a file").build()
        // Two rounds on the same LocalModels check that a repeated request comes back the same
        // way.
        repeat(2) {
            val said = StringBuilder()
            val called = models.stream("answer", ask("""call read_file {"path": "a.kt"}""", read), null, { false }) { said.append(it) }
            assertEquals(FinishReason.TOOL_EXECUTION, called.finishReason())
            val request = called.aiMessage().toolExecutionRequests().single()
            // The arguments come back as compact JSON: the space after the colon in the prompt is
            // gone.
            assertEquals("read_file" to """{"path":"a.kt"}""", request.name() to request.arguments())
            // The only streamed text is a short notice; the raw call text is not passed to onText.
            assertEquals("Calling read_file.", said.toString().trim())
        }
        assertEquals("You said: hi", models.chat("title", ask("hi"), null).aiMessage().text())
        assertTrue(usage.calls().all { it.ok })
    }

    @Test
    fun `the runtime named in the environment gets v1 for its chats, and a remote one is refused without being contacted`() = runBlocking {
        // The same map feeds both AiSettings.fromEnvironment and the ProviderModels constructor.
        fun models(url: String): ProviderModels {
            val env = mapOf("WTFCODE_AI_PROVIDER" to "local", "WTFCODE_AI_MODEL" to "llama3.2", "WTFCODE_AI_LOCAL_URL" to url)
            return ProviderModels(AiSettings.fromEnvironment(env), usage, false, dir, env)
        }
        assertEquals("You said: hi", models(server.url).chat("title", ask("hi")).aiMessage().text())
        // The ".invalid" host is refused as AI_SETTING_INVALID; one recorded call in all shows
        // that the refused attempt left no record.
        val remote = assertFailsWith<AiFailure> { models("http://gpu-box.invalid:11434/v1").chat("title", ask("hi")) }
        assertEquals("AI_SETTING_INVALID", remote.code)
        assertEquals(1, usage.calls().size)
    }

    @Test
    fun `the endpoint stays on this machine unless remote is allowed, and a bare host gets v1`() {
        assertEquals("http://localhost:1234/v1", LocalModels.endpoint("localhost:1234", emptyMap()))
        // The IPv6 loopback keeps its scheme and its /api path and loses the trailing slash, and
        // no /v1 is added.
        assertEquals("http://[::1]:11434/api", LocalModels.endpoint("http://[::1]:11434/api/", emptyMap()))
        val remote = assertFailsWith<AiFailure> { LocalModels.endpoint("gpu-box.lan:11434", emptyMap()) }
        assertEquals("AI_SETTING_INVALID", remote.code)
        // The allow-remote value is matched without regard to case, since "TRUE" enables it.
        assertEquals("http://gpu-box.lan:11434/v1",
            LocalModels.endpoint("gpu-box.lan:11434", mapOf("WTFCODE_AI_LOCAL_ALLOW_REMOTE" to "TRUE")))
    }

    @Test
    fun `installed lists the runtime's models sorted, and nothing answering is AI_PROVIDER_UNAVAILABLE`() {
        // use closes the runtime when the block ends and returns its endpoint, so the later call
        // goes to an address nothing answers.
        val gone = StandInServer("openai-server", "--models", "qwen2.5-coder:7b,llama3.2,gemma3").use { runtime ->
            val endpoint = LocalModels.endpoint(runtime.url, emptyMap())
            // The models come back in alphabetical order, whatever order --models gave them in.
            assertEquals(listOf("gemma3", "llama3.2", "qwen2.5-coder:7b"), LocalModels.installed(endpoint))
            endpoint
        }
        assertEquals("AI_PROVIDER_UNAVAILABLE", assertFailsWith<AiFailure> { LocalModels.installed(gone) }.code)
    }

    companion object {
        private val server = StandInServer("openai-server")

        @JvmStatic
        @AfterAll
        fun stop() = server.close()
    }
}
