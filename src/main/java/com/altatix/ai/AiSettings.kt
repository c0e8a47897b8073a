package com.altatix.ai

import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.ai.provider.cli.Cli
import com.altatix.ai.provider.cli.CliLocator
import java.time.Duration
import java.util.Locale

/** Model settings resolved from the environment. */
data class AiSettings(
    val apiKey: String?,
    /** Human-readable source of [apiKey]. */
    val keySource: String,
    val model: String,
    /** Cheaper model for quick jobs, or null to use [model]. */
    val lightModel: String? = null,
    val keySaved: Boolean = false,
    val timeout: Duration = Duration.ofSeconds(120),
    val maxOutputTokens: Int = 16_384,
    /** Thinking level, one of [THINKING_LEVELS]. */
    val thinking: String = "low",
    /** Most recent chat turns sent to the model. */
    val historyMessages: Int = 20,
    /** How many rounds of reads a model may ask for before it must answer — the small agent loop. */
    val maxRounds: Int = 6,
    /** One of [PROVIDERS]. */
    val provider: String = GEMINI,
    /** Resolved path of a [CLIS] provider's binary, or null when not installed. */
    val cliPath: String? = null,
    /** Base URL of a local OpenAI-compatible runtime, for the "local" provider. */
    val endpoint: String? = null,
    /**
     * Whether a CLI-backed turn may read folder files directly. Defaults on;
     * `WTFCODE_AI_FOLDER_READS=0` turns it off.
     */
    val folderReads: Boolean = System.getenv("WTFCODE_AI_FOLDER_READS") != "0",
) {
    /**
     * CLI and ACP providers need only a located binary, and API providers need only a non-blank
     * key; neither is checked against the other's requirement.
     */
    val available: Boolean get() = when (provider) {
        in CLIS -> cliPath != null
        // A local runtime needs a model named; Ollama has no "default".
        LOCAL -> !endpoint.isNullOrBlank() && model.isNotBlank() && model != CLI_DEFAULT
        else -> !apiKey.isNullOrBlank()
    }

    /**
     * Whether this provider reads project files directly: folder reads are on,
     * the provider is a printed CLI, and its [Cli] spec reads the folder.
     */
    val readsFolder: Boolean get() = folderReads && (provider in PRINTED) && Cli.of(provider).readsFolder

    companion object {
        const val DEFAULT_MODEL = "gemini-flash-latest"
        const val DEFAULT_LIGHT_MODEL = "gemini-flash-lite-latest"

        /** The [provider] value that calls Gemini directly, with the API key. */
        const val GEMINI = "gemini"

        /** The [provider] value that calls OpenAI directly. */
        const val OPENAI = "openai"
        const val DEFAULT_OPENAI_MODEL = "gpt-5.4"
        const val DEFAULT_OPENAI_LIGHT_MODEL = "gpt-4.1-mini"

        /** The printed-CLI providers — see [Cli]. */
        const val CLAUDE_CLI = "claude-cli"
        const val CODEX_CLI = "codex-cli"
        const val GEMINI_CLI = "gemini-cli"

        /** The local OpenAI-compatible provider — Ollama, LM Studio, and the like. */
        const val LOCAL = "local"

        /** The printed-CLI providers. */
        val PRINTED = setOf(CLAUDE_CLI, CODEX_CLI, GEMINI_CLI)

        /** The ACP providers, built from [AcpAgents]. */
        val ACPS: Set<String> = AcpAgents.chat.keys

        /** Every provider id. */
        val PROVIDERS = listOf(GEMINI, OPENAI) + PRINTED + AcpAgents.chat.keys + LOCAL

        /** Providers called directly over an API, with a key — unlike the CLIs and ACP agents, which sign in. */
        val APIS = setOf(GEMINI, OPENAI)

        /** Providers that run a spawned process for the chat prompt rather than an API. */
        val CLIS = PRINTED + ACPS

        /** The model name that leaves the pick to the CLI or agent. */
        const val CLI_DEFAULT = "default"

        /** The environment variables a provider's key can come from, in precedence order. */
        fun keyVariables(provider: String): List<String> = when (provider) {
            GEMINI -> listOf("GOOGLE_AI_API_KEY", "GEMINI_API_KEY", "GOOGLE_API_KEY")
            OPENAI -> listOf("OPENAI_API_KEY")
            else -> emptyList()
        }

        /**
         * Maps a provider name — ours, a CLI's binary, or an agent's id —
         * to a canonical [PROVIDERS] id, or null if it is not one. The ACP
         * names come from [AcpAgents].
         */
        fun provider(name: String?): String? {
            // Blank or null input yields null, so fromEnvironment falls back to GEMINI rather than
            // failing.
            val key = name?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
            return when (key) {
                GEMINI, "google" -> GEMINI
                CLAUDE_CLI, "claude", "claude-code" -> CLAUDE_CLI
                CODEX_CLI, "codex" -> CODEX_CLI
                GEMINI_CLI, "geminicli" -> GEMINI_CLI
                LOCAL, "ollama", "lm-studio", "lmstudio" -> LOCAL
                OPENAI -> OPENAI
                else -> AcpAgents.chat.values
                    .firstOrNull { key in setOf(it.chatProvider, it.id, it.command) }
                    ?.chatProvider
            }
        }

        /** The default model for a provider; [CLI_DEFAULT] leaves the pick to the CLI or agent. */
        fun defaultModel(provider: String): String = when (provider) {
            CLAUDE_CLI -> "sonnet"
            // CLI_DEFAULT counts as no model for LOCAL in available, so these providers must keep
            // handling it themselves.
            CODEX_CLI, GEMINI_CLI -> CLI_DEFAULT
            // An ACP agent's default is its own, so it starts neutral too.
            in ACPS -> CLI_DEFAULT
            // Ollama has no "default" model and nothing is installed to pick one,
            // so leave it empty and let the settings field prompt for a name.
            LOCAL -> ""
            OPENAI -> DEFAULT_OPENAI_MODEL
            else -> DEFAULT_MODEL
        }

        /**
         * The model quick jobs use. An explicit pick wins; “off” or “none” means
         * use the chat model, as does a pick equal to [model].
         */
        fun lightModel(provider: String, model: String, asked: String?): String? {
            val key = asked?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            if (key == "off" || key == "none") return null
            // The original casing is kept for the returned name; only the comparison with
            // "off"/"none" is case-insensitive.
            val picked = if (key != null) asked!!.trim()
            else when (provider) {
                // The Gemini light default only pairs with a Gemini-family chat model; a custom
                // non-Gemini model name gets no light model.
                GEMINI -> DEFAULT_LIGHT_MODEL.takeIf { model.lowercase().startsWith("gemini") }
                OPENAI -> DEFAULT_OPENAI_LIGHT_MODEL
                // An already-cheap chat model needs no cheaper worker, so the alias is offered
                // only when the chat model is not a haiku or lite variant.
                CLAUDE_CLI -> "haiku".takeIf { !model.lowercase().contains("haiku") }
                GEMINI_CLI -> "flash-lite".takeIf { !model.lowercase().contains("lite") }
                else -> null
            }
            // A light model equal to the chat model collapses to null, so callers never run a
            // separate quick-job model that is the same one. For example, with CLAUDE_CLI and
            // model "haiku", the default is skipped, and an explicit "haiku" is dropped here.
            return picked?.takeIf { it != model }
        }

        /** Where a keyless provider's access comes from, for [keySource]; empty for the API providers. */
        fun source(provider: String, endpoint: String?): String = when (provider) {
            CLAUDE_CLI -> "your Claude Code sign-in"
            CODEX_CLI -> "your Codex sign-in"
            GEMINI_CLI -> "your Gemini CLI sign-in"
            in ACPS -> "your ${AcpAgents.chat.getValue(provider).label} sign-in"
            // The local provider signs in to nothing — it is reachable or it is not.
            LOCAL -> "the local runtime at ${endpoint ?: DEFAULT_LOCAL_ENDPOINT}"
            else -> ""
        }

        fun fromEnvironment(
            env: Map<String, String> = System.getenv(),
            locate: (String) -> String? = { CliLocator.find(it, env)?.toString() },
        ): AiSettings {
            val provider = provider(env["WTFCODE_AI_PROVIDER"]) ?: GEMINI
            // The first non-blank variable in keyVariables order wins; a set but blank variable is
            // skipped, not taken as an empty key.
            val keyVar = keyVariables(provider).firstOrNull { !env[it].isNullOrBlank() }
            // WTFCODE_AI_MODEL takes precedence over EXPLAIN_AI_MODEL even when it is blank,
            // because the blank check runs after the choice between them.
            val model = (env["WTFCODE_AI_MODEL"] ?: env["EXPLAIN_AI_MODEL"])
                ?.trim()?.takeIf { it.isNotBlank() }
                ?: defaultModel(provider)
            // An unknown thinking level falls back to "low" silently rather than failing.
            val thinking = env["WTFCODE_AI_THINKING"]?.trim()?.lowercase()
                ?.takeIf { it in THINKING_LEVELS } ?: "low"
            // Default comes from the model family: Gemini gets the Gemini-Flash
            // worker, the printed CLIs get their own cheap alias; "off"/"none"
            // from the user means the chat model serves the worker.
            val light = lightModel(provider, model, env["WTFCODE_AI_LIGHT_MODEL"])
            // A local runtime serves on localhost by default; a remote one must be
            // named, as there is no address to guess.
            val endpoint = env["WTFCODE_AI_LOCAL_URL"]?.trim()?.takeIf { it.isNotBlank() }
                ?: DEFAULT_LOCAL_ENDPOINT.takeIf { provider == LOCAL }
            // For API providers with no key set, keySource lists every accepted variable, e.g.
            // "GOOGLE_AI_API_KEY or GEMINI_API_KEY or GOOGLE_API_KEY", so the message can say what
            // to set.
            return AiSettings(
                apiKey = keyVar?.let { env[it] },
                keySource = when (provider) {
                    in APIS -> keyVar ?: keyVariables(provider).joinToString(" or ")
                    else -> source(provider, endpoint)
                },
                model = model,
                lightModel = light,
                thinking = thinking,
                provider = provider,
                cliPath = cliCommand(provider)?.let(locate),
                endpoint = endpoint,
                folderReads = env["WTFCODE_AI_FOLDER_READS"] != "0",
            )
        }

        /** Accepted thinking levels. */
        val THINKING_LEVELS = setOf("minimal", "low", "medium", "high", "default")

        /** The binary each CLI-backed provider spawns, for [cliPath]. */
        fun cliCommand(provider: String): String? = when (provider) {
            // The ACP lookup returns null for API providers and LOCAL, so cliPath stays null for
            // them and no binary is searched for.
            CODEX_CLI -> "codex"
            CLAUDE_CLI -> "claude"
            GEMINI_CLI -> "gemini"
            else -> AcpAgents.chat[provider]?.command
        }

        /** The usual Ollama address. */
        const val DEFAULT_LOCAL_ENDPOINT = "http://127.0.0.1:11434/v1"
    }
}
