package com.altatix.ai

import com.altatix.ai.provider.acp.AcpAgentSpec
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.ai.provider.acp.AcpChatModels
import com.altatix.ai.provider.api.GeminiModels
import com.altatix.ai.provider.api.OpenAiModels
import com.altatix.ai.provider.cli.Cli
import com.altatix.ai.provider.cli.CliLocator
import com.altatix.ai.provider.cli.CliModels
import com.altatix.ai.provider.local.LocalModels
import com.altatix.ai.usage.UsageRecorder
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * The real [AiModels]. Picks the backend the saved settings name, builds it once,
 * and re-builds it when the settings change, so a provider/model switch takes
 * effect on the next message without a restart.
 */
internal class ProviderModels(
    settings: AiSettings,
    private val usage: UsageRecorder,
    private val keyEditable: Boolean,
    private val cliDir: Path,
    private val env: Map<String, String> = System.getenv(),
    // A stored key for a provider other than the active one; only used to tell the
    // picker which providers are ready.
    private val apiKey: (String) -> String? = { null },
    private val build: (AiSettings) -> ProviderClient = { default(it, usage, keyEditable, cliDir, env) },
) : AiModels {
    // The backend replies use, built from the current settings.
    @Volatile private var client = build(settings)

    // Backends for models picked in passing, one per settings and kept, so picking one
    // again reuses its client; a settings change drops them along with `client`.
    private val chosen = ConcurrentHashMap<AiSettings, ProviderClient>()

    /** "Is this provider usable yet?" — the local server is probed with a 600ms timeout.
     *  Cached ~10s, and dropped when the settings change, so the open picker reflects
     *  reality without the menu stalling. */
    @Volatile private var detected: Pair<Long, List<ProviderStatus>>? = null

    override val settings: AiSettings get() = client.settings

    /** Swaps the live backend when settings change, dropping the kept ones and the cached detection. */
    fun configure(settings: AiSettings) {
        // Built before the caches are cleared, so a throwing build leaves the old backend, kept
        // clients and detection cache in place.
        client = build(settings)
        chosen.clear()
        detected = null
    }

    /**
     * The backend a caller names: the active one when nothing is named, otherwise one
     * for that model/effort (kept until the settings change). Typos are refused here so a
     * name that isn't a model is never sent to a provider.
     */
    override fun choosing(choice: ModelChoice): AiModels {
        // Read once so the validation and the copy below both use the same backend even if
        // configure swaps `client` meanwhile.
        val base = client
        // Blank or whitespace-only names count as not named, so " " behaves like null rather than
        // failing the regex.
        val model = choice.model?.trim()?.takeIf { it.isNotEmpty() }
        val effort = choice.thinking?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // Nothing named returns the live backend itself, not a kept copy, so it follows later
        // settings changes.
        if (model == null && effort == null) return base
        // The pattern allows 1 to 120 characters starting with a letter or digit; the error
        // message echoes at most 60 of them.
        if (model != null && !MODEL_NAME.matches(model)) {
            throw AiFailure(
                "AI_MODEL_INVALID",
                "\"${model.take(60)}\" is not a model name.",
            )
        }
        if (effort != null && effort !in AiSettings.THINKING_LEVELS) {
            throw AiFailure(
                "AI_THINKING_INVALID",
                "Effort is one of ${AiSettings.THINKING_LEVELS.joinToString()}.",
            )
        }
        // lightModel is cleared so a picked model is not paired with the active settings' light
        // model.
        val overrides = base.settings.copy(
            model = model ?: base.settings.model,
            lightModel = null,
            thinking = effort ?: base.settings.thinking,
        )
        // Clearing before insert keeps the map at most MAX_CHOSEN entries, e.g. the ninth distinct
        // choice empties the eight kept ones first.
        if (chosen.size >= MAX_CHOSEN) chosen.clear()
        // computeIfAbsent keys on the whole settings value, so two choices that normalise to the
        // same model and effort share one client; build runs at most once per key while it is
        // absent.
        return chosen.computeIfAbsent(overrides) { build(it) }
    }

    /** Sends a request through the current backend's check path. */
    suspend fun check(request: ChatRequest): ChatResponse? = client.check(request)

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse =
        client.chat(purpose, request, turnId)

    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse = client.stream(purpose, request, turnId, cancelled, onText)

    override fun status(): AiStatus {
        val settings = settings
        val api = settings.provider in AiSettings.APIS
        return AiStatus(
            available = settings.available,
            provider = LABELS[settings.provider] ?: settings.provider,
            model = settings.model,
            keySource = settings.keySource,
            priced = !api || usage.priced(settings.model),
            lightModel = settings.lightModel,
            keyHint = settings.apiKey?.takeIf { api && it.length >= 12 }?.takeLast(4),
            keySaved = settings.keySaved,
            keyEditable = keyEditable,
            thinking = settings.thinking,
            providerId = settings.provider,
            providers = providers(),
            // Only the local provider reports its endpoint.
            endpoint = settings.endpoint.takeIf { settings.provider == "local" },
            unmetered = !api,
        )
    }

    /** The loaded models of an OpenAI-compatible server — the one the saved settings
     * name when `endpoint` is null. */
    fun localModels(endpoint: String?): Pair<String, List<String>> {
        val base = LocalModels.endpoint(endpoint ?: settings.endpoint, env)
        return base to LocalModels.installed(base)
    }

    private fun providers(): List<ProviderStatus> {
        val cached = detected
        // Comparing a nanoTime difference rather than absolute values stays correct even if the
        // counter wraps.
        if (cached != null && System.nanoTime() - cached.first < DETECT_NANOS) return cached.second

        val settings = settings
        // Falls back to Ollama's default address when the endpoint can't be resolved.
        val endpoint = runCatching { LocalModels.endpoint(settings.endpoint, env) }
            .getOrDefault(AiSettings.DEFAULT_LOCAL_ENDPOINT)
        // A failure here is not thrown; it becomes an unavailable local row below.
        val local = runCatching {
            LocalModels.installed(endpoint, Duration.ofMillis(600))
        }
        // The else branch is the whole (stored key present) || (any key variable set) expression;
        // the active provider is judged only by its saved key.
        val apis = AiSettings.APIS.map { id ->
            // The saved key counts for the active provider; others need a stored key or
            // an environment variable.
            val keyed = if (settings.provider == id) !settings.apiKey.isNullOrBlank()
            else !apiKey(id).isNullOrBlank() || AiSettings.keyVariables(id).any { !env[it].isNullOrBlank() }
            ProviderStatus(
                id = id,
                label = LABELS.getValue(id),
                ready = keyed,
                detail = if (!keyed) {
                    "Needs an API key from " + if (id == "openai") "platform.openai.com/api-keys"
                    else "aistudio.google.com/apikey"
                } else if (settings.provider == id && settings.keySaved) {
                    "A key is saved in this app"
                } else {
                    "A key is set in the environment that started the app"
                },
                needsKey = true,
            )
        }
        val clis = listOf(
            cli("claude-cli", "Install Claude Code, then run `claude` once to sign in"),
            cli("codex-cli", "Install the Codex CLI, then run `codex login` once"),
            cli(
                "gemini-cli",
                "Install the Gemini CLI (npm i -g @google/gemini-cli), then run `gemini` once to sign in",
            ),
        )
        // Coding agents reached over ACP, one row per chat-capable agent.
        val agents = AcpAgents.chat.values.map { agent(it) }
        // The local row is always last and is available exactly when listing installed models
        // succeeded, even with zero models installed.
        val statuses = apis + clis + agents + ProviderStatus("local", LABELS.getValue("local"),
            local.isSuccess, local.getOrNull()?.let {
                "$endpoint · ${it.size} model${if (it.size == 1) "" else "s"} installed"
            } ?: "Nothing answering at $endpoint. Start Ollama or LM Studio's server.",
            kind = ProviderStatus.LOCAL)

        // Two callers missing the cache at once may both probe; the later write wins, which is
        // harmless since both lists describe the same moment.
        detected = System.nanoTime() to statuses
        return statuses
    }

    private fun agent(spec: AcpAgentSpec): ProviderStatus {
        // Agents with a chatProvider are listed under that id, so the row matches the provider id
        // the settings use.
        val id = spec.chatProvider ?: spec.id
        val found = CliLocator.find(spec.command, env)
        return ProviderStatus(
            id = id,
            label = spec.label,
            ready = found != null,
            detail = found?.toString() ?: "${spec.install} (${spec.site})",
            // Used through the user's own subscription.
            kind = ProviderStatus.SUBSCRIPTION,
            sendsTo = spec.sendsTo,
        )
    }

    private fun cli(id: String, missing: String): ProviderStatus {
        // The `!!` requires every id passed here to have a CLI command in AiSettings.
        val found = CliLocator.find(AiSettings.cliCommand(id)!!, env)
        // Installed is not ready: a CLI that was never signed in reports what it still needs.
        val signIn = if (found != null) Cli.of(id).notReady(env) else null
        return ProviderStatus(
            id = id,
            label = LABELS.getValue(id),
            ready = found != null && signIn == null,
            detail = signIn ?: found?.toString() ?: missing,
            signIn = signIn,
            // The company the prompt is sent to.
            sendsTo = SENDS_TO[id],
        )
    }

    companion object {
        /** Who holds the data when this harness runs the turn. */
        private val SENDS_TO = mapOf(
            "claude-cli" to "Anthropic",
            "codex-cli" to "OpenAI",
            "gemini-cli" to "Google",
        )

        private val MODEL_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._:/@-]{0,119}")

        // A bound, not an LRU: once full, the kept backends are all dropped and
        // rebuilt on demand.
        private const val MAX_CHOSEN = 8

        /**
         * Ten seconds in nanoseconds, to compare directly against System.nanoTime differences.
         */
        private const val DETECT_NANOS = 10_000_000_000L

        val LABELS = mapOf(
            "gemini" to "Gemini",
            "openai" to "OpenAI",
            "claude-cli" to "Claude Code",
            "codex-cli" to "Codex",
            "gemini-cli" to "Gemini CLI",
            "local" to "Local model",
        ) + AcpAgents.chat.mapValues { it.value.label }

        fun default(
            settings: AiSettings,
            usage: UsageRecorder,
            keyEditable: Boolean,
            cliDir: Path,
            env: Map<String, String> = System.getenv(),
        ): ProviderClient = when (settings.provider) {
            // Coding agents spoken to over ACP.
            in AiSettings.ACPS -> AcpChatModels(settings, usage, cliDir)
            // CLI backends are driven through their own command-line tool.
            in AiSettings.CLIS -> CliModels(settings, usage, cliDir)
            // The `local` check precedes the generic Gemini fallback below on
            // purpose: `local` is not in `APIS`, so without it a "local" setting
            // would silently route to Gemini.
            "local" -> LocalModels(settings, usage, env)
            "openai" -> OpenAiModels(settings, usage, keyEditable)
            else -> GeminiModels(settings, usage, keyEditable)
        }
    }
}
