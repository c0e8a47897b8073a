/*
 * Tests CliModels for three CLI providers. Scripts from stubs/bin are linked under the commands'
 * names into a class-wide bin folder, and the models run with a PATH holding only that folder. A
 * CSV-driven test runs check, chat, stream and tool calls for each provider. Other tests cover
 * failure mapping, stopping and stalls, and the CliGate concurrency gate. They also cover
 * asHousekeeping, which lets a call run only while more than the reserved seats are free, and
 * readingFolder, which reports the CLI's folder reads.
 */
package com.altatix.ai.provider.cli

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.FolderRead
import com.altatix.ai.asHousekeeping
import com.altatix.ai.readingFolder
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

/** The Claude Code, Codex and Gemini CLI providers, run on the stand-ins in stubs/bin. */
class CliProvidersTest {

    /**
     * Per-test folder for usage.db, work and home; the links live in the class-wide bin instead.
     */
    @TempDir
    lateinit var dir: Path

    private lateinit var usage: UsageRecorder

    @BeforeEach
    fun open() {
        // A fresh recorder per test, so usage.calls() sees only this test's rows; the empty price
        // map gives no built-in prices.
        usage = UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), Pricing(emptyMap(), "test"))
    }

    /** The recorder writes behind the calls; done before the temp folder goes. */
    @AfterEach
    fun close() = usage.flush()

    /** A PATH holding only the stand-ins, and a home where the Gemini CLI is signed in. */
    private fun env(): Map<String, String> {
        for (name in listOf("claude", "codex", "gemini")) {
            val link = bin.resolve(name)
            // bin outlives the test, so the link is made only on the first call.
            if (Files.notExists(link, NOFOLLOW_LINKS)) Files.createSymbolicLink(link, Path.of("stubs/bin", name).toAbsolutePath())
        }
        // Creating home/.gemini and taking its parent yields home with the subfolder already
        // present.
        val home = Files.createDirectories(dir.resolve("home/.gemini")).parent
        Files.writeString(home.resolve(".gemini/oauth_creds.json"), "{}")
        // PATH holds only bin, so just the linked scripts can be found as commands.
        return mapOf("PATH" to bin.toString(), "HOME" to home.toString())
    }

    private fun settings(provider: String, env: Map<String, String>) =
        AiSettings.fromEnvironment(env + ("WTFCODE_AI_PROVIDER" to provider))

    /**
     * The defaults chain: env is built once, and settings are derived from that same env.
     */
    private fun models(provider: String, env: Map<String, String> = env(), settings: AiSettings = settings(provider, env)) =
        CliModels(settings, usage, dir.resolve("work"), env)

    /**
     * listOfNotNull drops the system message when none is given.
     */
    private fun ask(text: String, system: String? = null) =
        ChatRequest.builder().messages(listOfNotNull(system?.let(SystemMessage::from), UserMessage.from(text))).build()

    /**
     * Suspending so it can wrap calls inside runBlocking and async blocks.
     */
    private suspend fun failure(block: suspend () -> Unit): String = assertFailsWith<AiFailure> { block() }.code

    @ParameterizedTest
    @CsvSource(
        // provider, model the check records, model chat records (the light one where set), input
        // tokens of "hello there" under the system text "Be brief." (the words the CLI received)
        "claude-cli, sonnet, haiku, 4",
        "codex-cli, default, default, 20",
        "gemini-cli, gemini-stand-in, flash-lite, 6",
    )
    fun `a CLI provider checks, chats, streams and calls tools, and records what the CLI reports`(
        provider: String, checked: String, light: String, input: Long,
    ) = runBlocking {
        val cli = models(provider)
        assertEquals("You said: hello there", cli.check(ask("hello there")).aiMessage().text())
        assertEquals("You said: hi", cli.chat("chat", ask("hi")).aiMessage().text())

        val shown = mutableListOf<String>()
        // Input tokens differ by provider because each CLI receives the system text and prompt in
        // its own form.
        val streamed = cli.stream("stream", ask("hello there", system = "Be brief."), onText = { shown += it })
        assertEquals("You said: hello there", streamed.aiMessage().text())
        assertEquals("You said: hello there", shown.joinToString(""))
        assertTrue(shown.size > 1, "the text arrives in pieces as the CLI prints it")

        shown.clear()
        val called = cli.stream("call", ask("""call lookup {"q": "x"}"""), onText = { shown += it })
        val request = called.aiMessage().toolExecutionRequests().single()
        // The arguments come back re-serialized without the space.
        assertEquals("lookup" to """{"q":"x"}""", request.name() to request.arguments())
        assertEquals(FinishReason.TOOL_EXECUTION, called.finishReason())
        assertEquals("Calling lookup.", shown.joinToString("").trim())

        val calls = usage.calls().associateBy { it.purpose }
        // The recorded model is "provider/model", for example "claude-cli/sonnet" for Claude's
        // check.
        assertEquals("$provider/$checked", calls.getValue("provider-check").model)
        assertEquals("$provider/$light", calls.getValue("chat").model)
        // Output is 4 for every provider: the words of "You said: hello there".
        assertEquals(input to 4L, calls.getValue("stream").let { it.inputTokens to it.outputTokens })
        // Gemini's system file was written here and is gone after each call.
        assertEquals(emptyList(), Files.list(dir.resolve("work")).use { it.toList() })
    }

    @Test
    fun `a missing, signed-out or unstartable CLI fails before it answers`() = runBlocking {
        val nowhere = mapOf("PATH" to Files.createDirectories(dir.resolve("empty")).toString(), "HOME" to dir.toString())
        // The empty PATH finds no claude command, so the provider counts as off.
        assertEquals("AI_OFF", failure { models("claude-cli", nowhere).chat("chat", ask("hi")) })

        // The same missing binary: signed out is found before a process would start.
        val gone = dir.resolve("gone/gemini").toString()
        // HOME here has no credentials file, so sign-in fails first even though the binary is
        // missing too.
        val signedOut = settings("gemini-cli", nowhere).copy(cliPath = gone)
        assertEquals("AI_PROVIDER_AUTH", failure { models("gemini-cli", nowhere, signedOut).chat("chat", ask("hi")) })
        val signedIn = settings("gemini-cli", env()).copy(cliPath = gone)
        // env() writes the credentials file, so the missing binary is what fails.
        assertEquals("AI_CLI_NOT_FOUND", failure { models("gemini-cli", settings = signedIn).chat("chat", ask("hi")) })
    }

    @Test
    fun `a failure the CLI reports is mapped to what went wrong`() = runBlocking {
        val env = env()
        val cases = listOf(
            Triple("claude-cli", "Invalid API key. Please run /login", "AI_PROVIDER_AUTH"),
            Triple("codex-cli", "You've hit your usage limit. Try again later.", "AI_RATE_LIMITED"),
            Triple("gemini-cli", "Model not found: models/gemini-9", "AI_MODEL_NOT_FOUND"),
            Triple("claude-cli", "API Error: 529 Overloaded", "AI_PROVIDER_UNAVAILABLE"),
            Triple("codex-cli", "stream disconnected: request timed out", "AI_TIMEOUT"),
        )
        // Run together: the retryable ones are tried twice, after a backoff.
        val codes = cases.map { (provider, message) ->
            async { failure { models(provider, env).chat("chat", ask("fail $message")) } }
        }.awaitAll()
        // awaitAll keeps the launch order, so the codes line up with the cases.
        assertEquals(cases.map { it.third }, codes)
    }

    @Test
    fun `a stopped run ends as AI_STOPPED and a silent one as AI_TIMEOUT`() = runBlocking {
        val started = System.nanoTime()
        // The cancel flag turns true 300 ms after the start.
        val stop = started + 300_000_000
        assertEquals("AI_STOPPED", failure {
            models("codex-cli").stream("stream", ask("sleep 10\nhello"), cancelled = { System.nanoTime() > stop }) {}
        })

        // CliModels hands CliProcess Cli.stall(timeout); a short stall limit is given here directly.
        val claude = ClaudeCli.command(bin.resolve("claude").toString(), "sonnet", "low", "", dir, null)
        assertEquals("AI_TIMEOUT", failure {
            // The script sleeps without printing, so the 500 ms stall limit ends the run.
            CliProcess(Duration.ofMillis(500)).run(claude, "sleep 10\nhello", dir, { false }) {}
        })
        assertTrue(System.nanoTime() - started < 5_000_000_000, "both runs end well before the CLI would answer")
    }

    @Test
    fun `the gate caps calls, keeps seats for prod, serves waiters in order and drops a cancelled one`() = runBlocking {
        // limit 3, reserved 1: a housekeeping call may start only while fewer than 3 - 1 = 2 calls
        // run.
        val gate = CliGate(limit = 3, reserved = 1)
        val ran = mutableListOf<String>()
        val done = mutableMapOf<String, CompletableDeferred<Unit>>()
        // UNDISPATCHED runs each launch up to its suspension inside gate.run before the next line,
        // which fixes the arrival order.
        fun call(name: String, housekeeping: Boolean = false) = launch(start = CoroutineStart.UNDISPATCHED) {
            gate.run(housekeeping) { ran += name; done.getOrPut(name) { CompletableDeferred() }.await() }
        }
        // Yields so coroutines the gate resumed can run before the next assertion.
        suspend fun settle() = repeat(5) { yield() }
        suspend fun finish(name: String) { done.getValue(name).complete(Unit); settle() }

        // a runs (1). b is housekeeping and runs since 1 < 2. c waits since 2 is not below 2. d
        // runs (3), and e, f and g queue as non-housekeeping calls.
        call("a"); call("b", housekeeping = true); call("c", housekeeping = true); call("d"); call("e"); call("f")
        val g = call("g")
        assertEquals(Triple(3, 3, 1), gate.load()) // running, prod waiting, housekeeping waiting
        // The cancelled g is removed from the queue and never runs.
        g.cancel(); settle()
        assertEquals(Triple(3, 2, 1), gate.load())

        // Finishing a starts e, finishing b starts f, and after d ends 2 are running, so c still
        // waits.
        finish("a"); finish("b"); finish("d")
        // Two run, and housekeeping runs only below limit - reserved = 2.
        assertEquals(listOf("a", "b", "d", "e", "f"), ran)
        // With e done only f runs, 1 < 2, so c starts.
        finish("e")
        assertEquals(listOf("a", "b", "d", "e", "f", "c"), ran)
        finish("f"); finish("c")
        assertEquals(Triple(0, 0, 0), gate.load())
    }

    @Test
    fun `a call inside asHousekeeping waits while only reserved seats are free`() = runBlocking {
        // The test counts on models("codex-cli") using this same gate.
        val gate = CliGate.of("codex-cli")
        val held = CompletableDeferred<Unit>()
        try {
            // Holds every seat except the reserved ones with non-housekeeping calls.
            repeat(CliGate.LIMIT - CliGate.RESERVED) {
                launch(start = CoroutineStart.UNDISPATCHED) { gate.run(false) { held.await() } }
            }
            val cli = models("codex-cli")
            val chore = async { asHousekeeping { cli.chat("chore", ask("tidy")) } }
            // Waits until the chore is queued as housekeeping before the non-housekeeping chat
            // takes the reserved seat.
            withTimeout(5_000) { while (gate.load().third == 0) delay(10) }
            assertEquals("You said: hi", cli.chat("chat", ask("hi")).aiMessage().text())
            assertFalse(chore.isCompleted)

            held.complete(Unit)
            assertEquals("You said: tidy", chore.await().aiMessage().text())
        } finally {
            // Releasing again in finally lets the held coroutines end if an assertion fails, or
            // runBlocking would wait on them forever.
            held.complete(Unit)
        }
    }

    @ParameterizedTest
    @CsvSource(
        // provider, the read its stand-in reports: Claude Code's Glob, Codex's listing command
        "claude-cli, list, **/*",
        "codex-cli, command, find . -type f",
    )
    fun `inside readingFolder the CLI reads the folder from its root, unless folder reads are off`(
        provider: String, kind: String, read: String,
    ) = runBlocking {
        // The folder handed to readingFolder, holding one file to read.
        val root = Files.createDirectories(dir.resolve("project"))
        Files.writeString(root.resolve("a.kt"), "fun a() = 1")
        val reads = mutableListOf<FolderRead>()
        val answer = readingFolder(root, { reads += it }) { models(provider).chat("read", ask("hello")) }
        // The answer is what comes after the read, whole.
        assertEquals("You said: hello", answer.aiMessage().text())
        // Each provider's read is reported once, as its kind and target.
        assertEquals(listOf(FolderRead(kind, read)), reads)
        assertFalse(Files.exists(dir.resolve("work")), "it ran in root, not in its own work folder")

        reads.clear()
        // WTFCODE_AI_FOLDER_READS=0 turns folder reads off, so the same call reports none.
        val off = settings(provider, env() + ("WTFCODE_AI_FOLDER_READS" to "0"))
        readingFolder(root, { reads += it }) { models(provider, settings = off).chat("read", ask("hello")) }
        assertEquals(emptyList(), reads)
    }

    companion object {
        /** Where the stand-ins are linked under their commands' names, once for the class. */
        @TempDir
        @JvmStatic
        lateinit var bin: Path
    }
}
