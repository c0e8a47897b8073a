/*
 * Exercises settings from a plain environment map through to provider status. AiCredentials layers
 * what KeyStore saved over AiSettings.fromEnvironment, and ProviderModels reports readiness and
 * builds clients. Each test gets a fresh temp folder holding keys.json, usage.db, a bin folder
 * used as the only PATH, and a HOME. A test may start local HTTP servers, which stop() closes
 * afterwards. credentials() points API providers at a local server's /v1 path, so key checks and
 * chats never leave the machine.
 */
package com.altatix.ai

import com.altatix.ai.provider.ModelCatalog
import com.altatix.ai.provider.ModelOption
import com.altatix.ai.provider.StandInServer
import com.altatix.ai.provider.api.OpenAiModels
import com.altatix.ai.provider.cli.CliLocator
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Settings from the environment, keys and preferences saved over them, which providers are ready,
 * model choices and the local runtime's models, on the stand-ins.
 */
class SettingsStatusTest {
    @TempDir
    lateinit var dir: Path

    /**
     * key.reversed() has the same length and characters, so it passes the format check yet is not
     * the key a server started with "--key" accepts.
     */
    private val key = "sk-stand-in-key-0123456789"
    /**
     * These are lazy so that dir is read only after JUnit has injected it.
     */
    private val usage by lazy { UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), Pricing(Pricing.BUILT_IN, "test")) }
    private val store by lazy { KeyStore(dir.resolve("keys.json")) }
    private val servers = mutableListOf<StandInServer>()
    /**
     * Binding port 0 picks a free port, and closing the socket leaves a URL where nothing listens.
     * It is used for "nothing answering".
     */
    private val nowhere by lazy { ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" } }

    @AfterEach
    fun stop() {
        usage.flush()
        servers.forEach { it.close() }
    }

    /** Starts openai-server with [args] and returns the URL it prints. */
    private fun server(vararg args: String): String = StandInServer("openai-server", *args).also { servers += it }.url

    /** Puts the stand-in [from] on the test's PATH under [name]. */
    private fun install(name: String, from: String = name) {
        val bin = Files.createDirectories(dir.resolve("bin"))
        // The link name can differ from the script. install("agy", "acp-agent") puts the acp-agent
        // script on PATH as agy.
        Files.createSymbolicLink(bin.resolve(name), Path.of("stubs/bin", from).toAbsolutePath())
    }

    /** An environment whose PATH holds only what [install] put there. */
    private fun env(vararg extra: Pair<String, String>) =
        mapOf("PATH" to dir.resolve("bin").toString(), "HOME" to dir.toString()) + extra

    /** Credentials wired as the app wires them; the API providers are OpenAiModels on [url]. */
    private fun credentials(url: String, env: Map<String, String>): AiCredentials {
        // CLIs are looked up only on env's PATH, so CLI readiness depends only on what install()
        // linked.
        val locate = { name: String -> CliLocator.find(name, env)?.toString() }
        val start = AiSettings.fromEnvironment(env, locate)
        val credentials = AiCredentials(store, start, locate, env)
        // The factory sends every provider in AiSettings.APIS to an OpenAiModels client on the
        // local server, and every other provider to ProviderModels.default. The key lookup goes
        // through credentials, so saved keys reach the clients.
        credentials.models = ProviderModels(start, usage, true, dir, env, credentials::apiKey) {
            if (it.provider in AiSettings.APIS) OpenAiModels(it, usage, true, baseUrl = "$url/v1")
            else ProviderModels.default(it, usage, true, dir)
        }
        return credentials
    }

    /**
     * Returns the AiFailure code the change throws. The test fails if nothing is thrown.
     */
    private fun refused(change: suspend () -> AiStatus): String =
        assertFailsWith<AiFailure> { runBlocking { change() } }.code

    @Test
    fun `the environment names the provider, models, thinking, key and where each CLI is`() {
        // Values are trimmed and lowercased, so " OpenAI " becomes "openai" and "High" becomes
        // "high". keySource names the variable the key came from.
        val openai = AiSettings.fromEnvironment(
            mapOf(
                "WTFCODE_AI_PROVIDER" to " OpenAI ", "WTFCODE_AI_MODEL" to "gpt-5", "WTFCODE_AI_LIGHT_MODEL" to "gpt-5-mini",
                "WTFCODE_AI_THINKING" to "High", "OPENAI_API_KEY" to key,
            ),
        ) { null }
        assertEquals(
            listOf("openai", "gpt-5", "gpt-5-mini", "high", key, "OPENAI_API_KEY"),
            listOf(openai.provider, openai.model, openai.lightModel, openai.thinking, openai.apiKey, openai.keySource),
        )
        assertTrue(openai.available)

        // "claude" maps to "claude-cli". The locator's answer, /opt/bin/claude, becomes cliPath,
        // and the models default to sonnet and haiku.
        val claude = AiSettings.fromEnvironment(mapOf("WTFCODE_AI_PROVIDER" to "claude")) { "/opt/bin/$it" }
        assertEquals(
            listOf("claude-cli", "sonnet", "haiku", "/opt/bin/claude", "your Claude Code sign-in"),
            listOf(claude.provider, claude.model, claude.lightModel, claude.cliPath, claude.keySource),
        )
        // A local provider with no URL variable gets the default endpoint and counts as available
        // without any key.
        val local = AiSettings.fromEnvironment(mapOf("WTFCODE_AI_PROVIDER" to "ollama", "WTFCODE_AI_MODEL" to "llama3.2")) { null }
        assertEquals("http://127.0.0.1:11434/v1", local.endpoint)
        assertEquals("the local runtime at http://127.0.0.1:11434/v1", local.keySource)
        assertTrue(local.available)
    }

    @Test
    fun `blank variables are skipped, unknown thinking is low, and a missing key names the variables to set`() {
        // A blank provider falls back to gemini. The blank GOOGLE_AI_API_KEY is skipped, so
        // GEMINI_API_KEY supplies the key. "extreme" thinking becomes low, and a blank local URL
        // leaves endpoint null.
        val gemini = AiSettings.fromEnvironment(
            mapOf(
                "WTFCODE_AI_PROVIDER" to " ", "GOOGLE_AI_API_KEY" to " ", "GEMINI_API_KEY" to key,
                "WTFCODE_AI_THINKING" to "extreme", "WTFCODE_AI_LOCAL_URL" to " ",
            ),
        ) { null }
        assertEquals(
            listOf("gemini", key, "GEMINI_API_KEY", "low", "gemini-flash-latest", "gemini-flash-lite-latest", null),
            listOf(gemini.provider, gemini.apiKey, gemini.keySource, gemini.thinking, gemini.model, gemini.lightModel, gemini.endpoint),
        )
        // EXPLAIN_AI_MODEL also sets the model, and "OFF" in any case turns the light model off.
        // With no key the settings are unavailable, and keySource lists the variables in the order
        // they are tried.
        val keyless = AiSettings.fromEnvironment(
            mapOf("EXPLAIN_AI_MODEL" to "gemini-2.5-pro", "WTFCODE_AI_LIGHT_MODEL" to "OFF", "WTFCODE_AI_LOCAL_URL" to "http://127.0.0.1:1234/v1"),
        ) { null }
        assertFalse(keyless.available)
        assertEquals("GOOGLE_AI_API_KEY or GEMINI_API_KEY or GOOGLE_API_KEY", keyless.keySource)
        assertEquals(listOf("gemini-2.5-pro", null, "http://127.0.0.1:1234/v1"), listOf(keyless.model, keyless.lightModel, keyless.endpoint))
    }

    @Test
    fun `saved settings win over the starting ones, and a switched provider takes its own models`() {
        val env = mapOf("GEMINI_API_KEY" to key, "WTFCODE_AI_LIGHT_MODEL" to "gemini-2.5-flash")
        val start = AiSettings.fromEnvironment(env) { null }
        val credentials = AiCredentials(store, start, { null }, env)
        assertEquals(start, credentials.effective())

        // Saving provider openai brings that provider's default models. The environment's gemini
        // light model is not carried over, and keySource becomes AiCredentials.SAVED.
        store.save(KeyStore.Saved(provider = "openai", openaiApiKey = key.reversed(), thinking = "high"))
        val now = credentials.effective()
        assertEquals(
            listOf("openai", "gpt-5.4", "gpt-4.1-mini", key.reversed(), AiCredentials.SAVED, "high"),
            listOf(now.provider, now.model, now.lightModel, now.apiKey, now.keySource, now.thinking),
        )
        assertTrue(now.keySaved)
    }

    @Test
    fun `a key that passes its check is saved owner-only and shown in the status`() {
        // The server accepts only this key. save trims it before the check, makes one key-check
        // call on the chosen model, and stores keys.json owner-only where POSIX permissions exist.
        val credentials = credentials(server("--key", key), env())
        val status = runBlocking { credentials.save("  $key ", "gpt-5", "openai") }
        assertTrue(status.available && status.keySaved)
        // keyHint is the key's last four characters.
        assertEquals(
            listOf("openai", "gpt-5", AiCredentials.SAVED, key.takeLast(4)),
            listOf(status.providerId, status.model, status.keySource, status.keyHint),
        )
        assertEquals(KeyStore.Saved(openaiApiKey = key, model = "gpt-5", provider = "openai"), store.load())
        val file = dir.resolve("keys.json")
        if (Files.getFileStore(file).supportsFileAttributeView("posix")) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
        }
        usage.flush()
        // Flushing first makes the key-check row visible to calls().
        assertEquals(listOf("key-check" to "gpt-5"), usage.calls().map { it.purpose to it.model })
    }

    @Test
    fun `a refused key leaves the previous settings live and saved, and malformed keys are not tried`() {
        val credentials = credentials(server("--key", key), env())
        runBlocking { credentials.save(key, "gpt-5", "openai") }
        val saved = store.load()
        // The saved and live settings are captured here, then compared after each refused save.
        val live = credentials.models.settings

        // A well-formed key the server rejects gives AI_PROVIDER_AUTH. A key that is too short,
        // has spaces or is 301 characters long gives AI_KEY_INVALID. A key saved for claude gives
        // AI_SETTING_INVALID.
        assertEquals("AI_PROVIDER_AUTH", refused { credentials.save(key.reversed(), null, "openai") })
        assertEquals(saved, store.load())
        assertEquals(live, credentials.models.settings)
        for (bad in listOf("sk-short", "sk-an inner space-0123456789", "k".repeat(301))) {
            assertEquals("AI_KEY_INVALID", refused { credentials.save(bad, null, "openai") }, bad)
        }
        assertEquals("AI_SETTING_INVALID", refused { credentials.save(key, null, "claude") })

        // The model saved for OpenAI does not follow the switch to Gemini.
        val gemini = runBlocking { credentials.save(key, null, "gemini") }
        assertEquals("gemini" to "gemini-flash-latest", gemini.providerId to gemini.model)
        // The gemini key goes into apiKey while openaiApiKey stays. No model is saved, so gemini
        // uses its default.
        assertEquals(KeyStore.Saved(apiKey = key, openaiApiKey = key, provider = "gemini"), store.load())
    }

    @Test
    fun `preferences are checked and saved, and blank values keep what was saved`() {
        val credentials = credentials(server("--key", key), env())
        runBlocking { credentials.save(key, null, "openai") }
        // Thinking " HIGH " is trimmed and lowercased to "high".
        val status = runBlocking { credentials.savePreferences("gpt-5-mini", " HIGH ", null, null) }
        assertEquals(listOf("openai", "gpt-5-mini", "high"), listOf(status.providerId, status.model, status.thinking))
        // Blank and empty values keep what was saved, so the status does not change.
        val kept = runBlocking { credentials.savePreferences(" ", "", " ", "") }
        assertEquals(status, kept)
        assertEquals(KeyStore.Saved(openaiApiKey = key, model = "gpt-5-mini", thinking = "high", provider = "openai"), store.load())
        usage.flush()
        // save made one key-check, so the two savePreferences calls together add two.
        assertEquals(3, usage.calls().count { it.purpose == "key-check" })
    }

    @Test
    fun `provider names are mapped, the endpoint stays on this machine, and a missing CLI is refused`() {
        // The server lists one model and plays the local runtime. Only claude is installed on
        // PATH.
        val runtime = server("--models", "llama3.2")
        install("claude")
        val credentials = credentials(runtime, env())
        // Bad thinking, an unknown provider and an endpoint off this machine each give
        // AI_SETTING_INVALID. codex gives AI_CLI_NOT_FOUND because it is not installed. None of
        // these saves anything, and the live provider stays gemini.
        assertEquals("AI_SETTING_INVALID", refused { credentials.savePreferences(null, "extreme") })
        assertEquals("AI_SETTING_INVALID", refused { credentials.savePreferences(null, null, "nonsense") })
        assertEquals("AI_SETTING_INVALID", refused { credentials.savePreferences("llama3.2", null, "ollama", "http://example.com:11434") })
        assertEquals("AI_CLI_NOT_FOUND", refused { credentials.savePreferences(null, null, "codex") })
        assertNull(store.load())
        assertEquals("gemini", credentials.models.settings.provider)

        val local = runBlocking { credentials.savePreferences("llama3.2", null, "Ollama", runtime.removePrefix("http://")) }
        assertEquals(listOf("local", "llama3.2", "$runtime/v1"), listOf(local.providerId, local.model, local.endpoint))
        assertTrue(local.available)
        assertEquals("$runtime/v1", store.load()!!.endpoint)

        // Switching to claude needs only the installed CLI, and its key source is the sign-in.
        val claude = runBlocking { credentials.savePreferences(null, null, "claude") }
        assertEquals(listOf("claude-cli", "sonnet", "your Claude Code sign-in"), listOf(claude.providerId, claude.model, claude.keySource))
        assertTrue(claude.available)
    }

    @Test
    fun `removing takes only the live provider's key, keeps the rest, and asks nothing`() {
        // The environment holds a different openai key, key.reversed(), which takes over once the
        // saved one is removed.
        val credentials = credentials(nowhere, env("OPENAI_API_KEY" to key.reversed()))
        store.save(KeyStore.Saved(apiKey = key, openaiApiKey = key, provider = "openai", model = "gpt-5", thinking = "high"))
        // configure makes the saved openai settings live, since remove acts on the live provider.
        credentials.models.configure(credentials.effective())

        val status = runBlocking { credentials.remove() }
        // Only openaiApiKey is dropped. apiKey, provider, model and thinking stay saved.
        assertEquals(KeyStore.Saved(apiKey = key, provider = "openai", model = "gpt-5", thinking = "high"), store.load())
        assertFalse(status.keySaved)
        assertEquals(listOf("openai", "gpt-5", "OPENAI_API_KEY"), listOf(status.providerId, status.model, status.keySource))
        assertEquals(key.reversed(), credentials.models.settings.apiKey)
    }

    @Test
    fun `the status lists every provider and whether it is ready, cached until the settings change`() {
        // claude, gemini and agy are installed, while codex and cursor are not.
        install("claude"); install("gemini"); install("agy", "acp-agent")
        val runtime = server("--models", "b-model,a-model")
        val env = env(
            "WTFCODE_AI_PROVIDER" to "local", "WTFCODE_AI_LOCAL_URL" to "$runtime/v1", "WTFCODE_AI_MODEL" to "a-model",
            "GOOGLE_AI_API_KEY" to key,
        )
        val settings = AiSettings.fromEnvironment(env)
        var stored: String? = key
        // The openai key comes from a closure over stored, so setting stored to null later changes
        // the lookup without touching the settings.
        val models = ProviderModels(settings, usage, false, dir, env, apiKey = { if (it == "openai") stored else null })

        val status = models.status()
        assertEquals(listOf("local", "Local model", "a-model", "$runtime/v1"), listOf(status.providerId, status.provider, status.model, status.endpoint))
        assertTrue(status.available && status.unmetered)
        val rows = status.providers.associateBy { it.id }
        assertEquals(AiSettings.PROVIDERS.toSet(), rows.keys)
        // gemini-cli is installed but not ready while HOME has no .gemini/oauth_creds.json. openai
        // is ready only through the stored key.
        val ready = mapOf(
            "gemini" to true, "openai" to true, "claude-cli" to true, "codex-cli" to false, "gemini-cli" to false,
            "antigravity-cli" to true, "cursor-cli" to false, "local" to true,
        )
        assertEquals(ready, ready.keys.associateWith { rows.getValue(it).ready })
        assertEquals(dir.resolve("bin/claude").toString(), rows.getValue("claude-cli").detail)
        assertNotNull(rows.getValue("gemini-cli").signIn)
        // The local detail counts the models the server lists, which here is two.
        assertEquals("$runtime/v1 · 2 models installed", rows.getValue("local").detail)

        // Installed, signed in and the key gone, but the cached answer stands until the settings change.
        install("codex")
        Files.createDirectories(dir.resolve(".gemini")).resolve("oauth_creds.json").let { Files.writeString(it, "{}") }
        stored = null
        // codex is now installed, the gemini-cli credentials file exists and the openai key is
        // gone. The cached rows are unchanged until configure is called.
        assertEquals(status.providers, models.status().providers)
        // configure with a new endpoint drops the cache. nowhere has no listener, so local is not
        // ready, and the fresh rows reflect codex, gemini-cli and the missing key.
        models.configure(settings.copy(endpoint = nowhere))
        val after = models.status().providers.associateBy { it.id }
        assertEquals(
            mapOf("codex-cli" to true, "gemini-cli" to true, "openai" to false, "local" to false),
            listOf("codex-cli", "gemini-cli", "openai", "local").associateWith { after.getValue(it).ready },
        )
        assertEquals("Needs an API key from platform.openai.com/api-keys", after.getValue("openai").detail)
        assertEquals("Nothing answering at $nowhere/v1. Start Ollama or LM Studio's server.", after.getValue("local").detail)
    }

    @Test
    fun `a choice gets one kept client, nothing named is the live backend, and non-models are refused`() {
        val url = server()
        val env = env("WTFCODE_AI_PROVIDER" to "openai", "OPENAI_API_KEY" to key, "WTFCODE_AI_THINKING" to "medium")
        val settings = AiSettings.fromEnvironment(env)
        val built = mutableListOf<ProviderClient>()
        // Every client the factory builds is kept in built, so the test can count them.
        val models = ProviderModels(settings, usage, true, dir, env) { OpenAiModels(it, usage, true, "$url/v1").also(built::add) }

        // NONE and a choice of blank strings both return the one configured client.
        assertSame(built.single(), models.choosing(ModelChoice.NONE))
        assertSame(built.single(), models.choosing(ModelChoice(" ", "")))
        val picked = models.choosing(ModelChoice("gpt-5-mini", "HIGH"))
        // A choice that matches after trimming and lowercasing reuses the same client. That client
        // is the second one built, with no light model and thinking "high".
        assertSame(picked, models.choosing(ModelChoice(" gpt-5-mini ", "high")))
        assertEquals(listOf("gpt-5-mini", null, "high"), listOf(picked.settings.model, picked.settings.lightModel, picked.settings.thinking))
        assertEquals(2, built.size)
        val ask = ChatRequest.builder().messages(UserMessage.from("hello")).build()
        // The server answers "You said: " plus the message, and the usage row carries the chosen
        // model.
        assertEquals("You said: hello", runBlocking { picked.chat("answer", ask) }.aiMessage().text())
        usage.flush()
        assertEquals(listOf("gpt-5-mini"), usage.calls().map { it.model })
        assertEquals(settings.copy(lightModel = null), models.configured().settings)

        // An invalid model name and an invalid thinking value each throw AiFailure with their own
        // code.
        assertEquals("AI_MODEL_INVALID", assertFailsWith<AiFailure> { models.choosing(ModelChoice("not a model!")) }.code)
        assertEquals("AI_THINKING_INVALID", assertFailsWith<AiFailure> { models.choosing(ModelChoice(thinking = "turbo")) }.code)
        models.configure(settings)
        // configure drops the kept choice clients, so the same choice builds a new one.
        assertNotSame(picked, models.choosing(ModelChoice("gpt-5-mini", "high")))
    }

    @Test
    fun `the runtime's models are listed, and the catalog notes when nothing answers`() {
        val runtime = server("--models", "zeta,alpha")
        val env = env("WTFCODE_AI_PROVIDER" to "local", "WTFCODE_AI_LOCAL_URL" to "$runtime/v1")
        val models = ProviderModels(AiSettings.fromEnvironment(env), usage, false, dir, env)
        // The models come back sorted, paired with the endpoint. An endpoint given without a
        // scheme resolves to the same URL.
        assertEquals("$runtime/v1" to listOf("alpha", "zeta"), models.localModels(null))
        assertEquals("$runtime/v1" to listOf("alpha", "zeta"), models.localModels(runtime.removePrefix("http://")))

        // With the runtime answering, the catalog's source is "installed" and its note names the
        // URL. With nowhere, it returns an empty list and a note to start a server.
        val listed = ModelCatalog.list("local", null, env) { models.localModels(null) }
        assertEquals(listOf("installed", "Installed at $runtime/v1."), listOf(listed.source, listed.note))
        assertEquals(listOf(ModelOption("alpha"), ModelOption("zeta")), listed.models)
        val silent = ModelCatalog.list("local", null, env) { models.localModels(nowhere) }
        assertEquals("Nothing answered: start Ollama or LM Studio's server." to emptyList(), silent.note to silent.models)
    }
}
