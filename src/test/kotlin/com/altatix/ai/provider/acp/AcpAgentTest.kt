/*
 * Exercises AcpChatModels against the scripted agent stubs/bin/acp-agent. Each test builds an
 * environment whose PATH maps a provider's command name onto that script. It builds settings and
 * models from that environment, then drives check, chat and stream, asserting replies, finish
 * reasons, failure codes and the rows UsageRecorder writes. ModelCatalog.agent is checked for how
 * it turns an agent's output into a model list.
 */
package com.altatix.ai.provider.acp

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.provider.ModelCatalog
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.LinkOption
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AcpAgentTest {
    @TempDir
    lateinit var dir: Path

    private val usage by lazy { UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), Pricing(Pricing.BUILT_IN, "test")) }

    /** Calls are written after they return; written before the folder goes. */
    @AfterEach
    fun written() = usage.flush()

    /** An environment whose PATH holds the stand-in under [command]. */
    private fun env(command: String, extra: Map<String, String> = emptyMap()): Map<String, String> {
        // Several agents in one test share this folder, so the link is made only once per command
        // name.
        val bin = Files.createDirectories(dir.resolve("bin"))
        val link = bin.resolve(command)
        // NOFOLLOW_LINKS makes the check see the link itself; without the guard a second call
        // would make createSymbolicLink throw. The target is absolute because a relative target
        // would resolve against bin, not the working directory.
        if (Files.notExists(link, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(link, Path.of("stubs/bin/acp-agent").toAbsolutePath())
        // bin goes first so the linked script wins over any real command of that name; extra is
        // added last, so its keys override PATH or HOME on a clash.
        return mapOf("PATH" to "$bin:${System.getenv("PATH")}", "HOME" to dir.toString()) + extra
    }

    private fun agent(provider: String, vararg settings: Pair<String, String>): AcpChatModels {
        // The provider id picks its command from AcpAgents.chat. The same env reaches both the
        // settings and the models, so the child process sees this PATH and HOME.
        val env = env(AcpAgents.chat.getValue(provider).command, mapOf("WTFCODE_AI_PROVIDER" to provider) + settings)
        return AcpChatModels(AiSettings.fromEnvironment(env), usage, dir.resolve("work"), env)
    }

    private fun ask(text: String) = ChatRequest.builder().messages(UserMessage.from(text)).build()

    /**
     * Returns the AiFailure so callers can check its code; by default the call is never cancelled
     * and streamed text is dropped.
     */
    private fun failure(models: AcpChatModels, text: String, cancelled: () -> Boolean = { false }) =
        assertFailsWith<AiFailure> { runBlocking { models.stream("answer", ask(text), null, cancelled) {} } }

    @Test
    fun `an agent checks, chats and streams its answer, and its tokens are recorded`() = runBlocking {
        val models = agent("antigravity-cli")
        assertEquals("You said: ping", models.check(ask("ping")).aiMessage().text())
        // Only the calls given "turn-1" come back from turnCalls below, so the check call is not
        // among them.
        assertEquals("You said: one", models.chat("summary", ask("one"), "turn-1").aiMessage().text())
        val said = mutableListOf<String>()
        val streamed = models.stream("answer", ask("hello there agent"), "turn-1", { false }) { said += it }
        assertEquals("You said: hello there agent", streamed.aiMessage().text())
        // More than one piece shows the answer streamed incrementally, and the join check below
        // shows no piece was lost or reordered.
        assertTrue(said.size > 1)
        assertEquals(streamed.aiMessage().text(), said.joinToString(""))
        assertEquals(FinishReason.STOP, streamed.finishReason())
        usage.flush()
        // Sorting by purpose puts "answer" before "summary", so the counts 5 and 3 are the words
        // of "You said: hello there agent" and "You said: one".
        val calls = usage.turnCalls("turn-1").sortedBy { it.purpose }
        assertEquals(listOf("antigravity-cli/stand-in-fast"), calls.map { it.model }.distinct())
        assertEquals(listOf(5L, 3L), calls.map { it.outputTokens })
        assertTrue(calls.all { it.ok && it.inputTokens > 0 })
    }

    @Test
    fun `a tool call is parsed into a request and hidden from the stream, and a cut answer ends as LENGTH`() = runBlocking {
        val models = agent("cursor-cli")
        val said = StringBuilder()
        val called = models.stream("answer", ask("""call read_file {"path": "a.kt"}"""), null, { false }) { said.append(it) }
        assertEquals(FinishReason.TOOL_EXECUTION, called.finishReason())
        val request = called.aiMessage().toolExecutionRequests().single()
        // The arguments come back re-serialized without the space after the colon.
        assertEquals("read_file" to """{"path":"a.kt"}""", request.name() to request.arguments())
        // Only the agent's prose reaches onText; the tool-call markup does not.
        assertEquals("Calling read_file.", said.toString().trim())
        assertEquals(FinishReason.LENGTH, models.chat("answer", ask("cut\nsome words to cut"), null).finishReason())
    }

    @Test
    fun `the model is the agent's own, one it offers, or a failure`() = runBlocking {
        assertEquals("stand-in-fast", agent("cursor-cli", "WTFCODE_AI_MODEL" to "default").check(ask("a")).modelName())
        assertEquals("stand-in-pro", agent("cursor-cli", "WTFCODE_AI_MODEL" to "stand-in-pro").check(ask("a")).modelName())
        val configured = agent("cursor-cli", "WTFCODE_AI_MODEL" to "stand-in-pro", "ACP_AGENT_CONFIG_OPTIONS" to "1")
        assertEquals("stand-in-pro", configured.check(ask("a")).modelName())
        assertEquals("AI_MODEL_NOT_FOUND", failure(agent("cursor-cli", "WTFCODE_AI_MODEL" to "no-such-model"), "a").code)
    }

    @Test
    fun `a permission request is rejected and any other request refused`() = runBlocking {
        val text = agent("opencode-cli").chat("answer", ask("ask\nmay I"), null).aiMessage().text()
        // The reply echoes how the client answered: the permission request with reject-once, and
        // the other request with the JSON-RPC method-not-found error.
        assertTrue(text.startsWith("permission: reject-once\nother: error -32601\n"), text)
    }

    @Test
    fun `failures map to the codes the app shows`() {
        // A PATH holding no command makes the provider unavailable, so the call fails as AI_OFF.
        val missing = mapOf("PATH" to dir.toString(), "HOME" to dir.toString(), "WTFCODE_AI_PROVIDER" to "cursor-cli")
        val off = AcpChatModels(AiSettings.fromEnvironment(missing), usage, dir, missing)
        assertEquals("AI_OFF", failure(off, "a").code)
        val models = agent("cursor-cli")
        val auth = failure(models, "auth")
        assertEquals("AI_PROVIDER_AUTH", auth.code)
        // The auth failure's message must tell the user which login command to run.
        assertTrue("cursor-agent login" in auth.message, auth.message)
        assertEquals("AI_REFUSED", failure(models, "refuse").code)
        val image = UserMessage.from(TextContent.from("look"), ImageContent.from("aGVsbG8=", "image/png"))
        assertEquals("AI_MEDIA_UNSUPPORTED",
            assertFailsWith<AiFailure> { runBlocking { models.chat("answer", ChatRequest.builder().messages(image).build(), null) } }.code)
    }

    @Test
    fun `a stop cancels the prompt and an exiting agent fails its call at once`() {
        val models = agent("qwen-cli")
        // The preemptive timeout fails the test if stopping waits out the agent's 30-second sleep.
        assertTimeoutPreemptively(Duration.ofSeconds(5)) {
            assertEquals("AI_STOPPED", failure(models, "sleep 30", cancelled = { true }).code)
        }
        assertTimeoutPreemptively(Duration.ofSeconds(5)) {
            // The agent quits mid-call; the call must fail within the 5 seconds rather than wait
            // for a reply.
            assertEquals("AI_PROVIDER_ERROR", failure(models, "exit").code)
        }
    }

    @Test
    fun `an agent's model list is Default and then what it prints`() {
        val listed = ModelCatalog.agent(AcpAgents.ANTIGRAVITY, env("agy"))
        // "default" always leads, followed by the models the agent prints.
        assertEquals(listOf("default", "stand-in-fast", "stand-in-pro"), listed.models.map { it.id })
        // No command on this PATH, so only "default" is listed.
        val none = mapOf("PATH" to dir.resolve("none").toString(), "HOME" to dir.toString())
        assertEquals(listOf("default"), ModelCatalog.agent(AcpAgents.CURSOR, none).models.map { it.id })
        // An empty output from the injected run also leaves only "default".
        assertEquals(listOf("default"), ModelCatalog.agent(AcpAgents.ANTIGRAVITY, env("agy"), run = { "" }).models.map { it.id })
        assertEquals(listOf("default"), ModelCatalog.agent(AcpAgents.COPILOT, env("copilot")).models.map { it.id })
    }
}
