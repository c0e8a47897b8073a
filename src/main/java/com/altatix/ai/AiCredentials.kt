package com.altatix.ai

import com.altatix.ai.provider.cli.CliLocator
import com.altatix.ai.provider.local.LocalModels
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The AI credentials saved in the app — a provider, model, thinking level, endpoint and API keys.
 *
 * [effective] resolves the current [AiSettings] from what was saved on top of the host's starting
 * settings: a saved key takes precedence over an environment variable, and an absent key is a
 * healthy state. [models] must be set before credentials are saved or removed.
 */
internal class AiCredentials(
    private val store: KeyStore,
    private val environment: AiSettings,
    private val locate: (String) -> String? = { CliLocator.find(it)?.toString() },
    private val env: Map<String, String> = System.getenv(),
) {
    lateinit var models: ProviderModels

    fun effective(): AiSettings {
        // With nothing saved, the host's starting settings apply unchanged.
        val saved = store.load() ?: return environment
        return with(saved, environment)
    }

    /**
     * The API key for [provider]: the one saved in the app if any, otherwise one from the
     * starting settings or the environment.
     */
    fun apiKey(provider: String): String? {
        // With nothing stored, an empty record makes the lookup fall through to the environment.
        val saved = store.load() ?: KeyStore.Saved()
        return savedKey(saved, provider) ?: environmentKey(provider)
    }

    private fun savedKey(saved: KeyStore.Saved, provider: String): String? = when (provider) {
        "gemini" -> saved.apiKey
        "openai" -> saved.openaiApiKey
        else -> null
    }?.takeIf { it.isNotBlank() }

    // The starting settings' key is used only when they were set up for this same provider;
    // otherwise the first non-blank key variable is used.
    private fun environmentKey(provider: String): String? =
        environment.apiKey.takeIf { environment.provider == provider }
            ?: AiSettings.keyVariables(provider).firstNotNullOfOrNull { name -> env[name]?.takeIf { it.isNotBlank() } }

    private fun with(saved: KeyStore.Saved, base: AiSettings): AiSettings {
        val provider = AiSettings.provider(saved.provider) ?: base.provider
        // A provider other than the base one takes its own default model and light model.
        val switched = provider != base.provider
        val model = saved.model?.trim()?.takeIf { it.isNotBlank() }
            ?: if (switched) AiSettings.defaultModel(provider) else base.model
        // After a switch, the base light model and the light-model environment variable belong to
        // another provider, so neither is consulted.
        val light = if (switched) {
            AiSettings.lightModel(provider, model, null)
        } else {
            base.lightModel ?: AiSettings.lightModel(provider, model, env[LIGHT_MODEL])
        }?.takeIf { it != model }
        val endpoint = saved.endpoint?.takeIf { it.isNotBlank() }
            ?: base.endpoint
            ?: AiSettings.DEFAULT_LOCAL_ENDPOINT.takeIf { provider == AiSettings.LOCAL }
        val key = savedKey(saved, provider)
        // The first environment variable holding a key for this provider, named as the key's source.
        val variable = AiSettings.keyVariables(provider).firstOrNull { env[it]?.isNotBlank() == true }
        val apiKey = key ?: environmentKey(provider)
        // Providers outside the API list are described by their endpoint. A saved key names the
        // app as its source. The base provider keeps the base source. Any other provider names its
        // first set variable, or all its variable names joined with "or" when none is set.
        val keySource = when {
            provider !in AiSettings.APIS -> AiSettings.source(provider, endpoint)
            key != null -> SAVED
            base.provider == provider -> base.keySource
            else -> variable ?: AiSettings.keyVariables(provider).joinToString(" or ")
        }
        return base.copy(
            provider = provider,
            endpoint = endpoint,
            cliPath = AiSettings.cliCommand(provider)?.let(locate),
            apiKey = apiKey,
            keySource = keySource,
            model = model,
            lightModel = light,
            keySaved = key != null,
            thinking = saved.thinking?.takeIf { it in AiSettings.THINKING_LEVELS } ?: base.thinking,
        )
    }

    /**
     * Applies a candidate set of credentials, checks an available provider with one real request,
     * and saves the candidate only if that succeeds; on failure the previous settings are restored.
     */
    private suspend fun apply(candidate: KeyStore.Saved): AiStatus {
        val previous = models.settings
        val settings = with(candidate, environment)
        // The candidate has to be configured before the check, because the check goes through the
        // configured models.
        models.configure(settings)
        try {
            if (settings.available) {
                val request = ChatRequest.builder()
                    .messages(UserMessage.from("Reply with the single word OK."))
                    .maxOutputTokens(512)
                    .build()
                // One real request proves the key, model and endpoint together; any exception from
                // it is treated as a failed candidate.
                models.check(request)
            } else if (settings.provider in AiSettings.CLIS) {
                // A CLI provider that is not available has no command the app could find.
                throw AiFailure(
                    "AI_CLI_NOT_FOUND",
                    "${ProviderModels.LABELS[settings.provider]} is not installed on this machine, " +
                        "or not where the app can find it.",
                )
            }
        } catch (e: Exception) {
            // Restores the configuration that was live before this attempt, so a failed check
            // leaves the app on its previous settings and nothing is saved.
            models.configure(previous)
            throw e
        }
        // The store is written only after the check passed; an empty candidate clears the store
        // instead of saving a blank record.
        if (candidate.isEmpty()) store.remove() else store.save(candidate)
        return models.status()
    }

    suspend fun save(apiKey: String, model: String?, provider: String = "gemini"): AiStatus = settled {
        val key = apiKey.trim()
        // Keys are trimmed first, so surrounding spaces pass, but any whitespace inside the key is
        // rejected, as is a length below 20 or above 300.
        if (key.length !in 20..300 || key.any { it.isWhitespace() }) {
            throw AiFailure("AI_KEY_INVALID", "That does not look like an API key. Paste the whole key, with no spaces.")
        }
        val current = store.load() ?: KeyStore.Saved()
        val target = AiSettings.provider(provider)?.takeIf { it in AiSettings.APIS }
            ?: throw AiFailure(
                "AI_SETTING_INVALID",
                "An API key provider is one of: ${AiSettings.APIS.joinToString()}.",
            )
        val currentProvider = AiSettings.provider(current.provider) ?: environment.provider
        // A model saved for another provider would not fit the target, so it is dropped and the
        // target's default applies.
        val keptModel = if (target == currentProvider) current.model else null
        val next = current.copy(
            apiKey = if (target == "gemini") key else current.apiKey,
            openaiApiKey = if (target == "openai") key else current.openaiApiKey,
            // The saved model is kept only while the provider stays the same.
            model = model?.trim()?.takeIf { it.isNotBlank() } ?: keptModel,
            provider = target,
        )
        apply(next)
    }

    // Blank values keep what was saved; switching to another provider drops the saved model.
    suspend fun savePreferences(
        model: String?,
        thinking: String?,
        provider: String? = null,
        endpoint: String? = null,
    ): AiStatus = settled {
        val level = thinking?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        if (level != null && level !in AiSettings.THINKING_LEVELS) {
            throw AiFailure(
                "AI_SETTING_INVALID",
                "Thinking is one of: ${AiSettings.THINKING_LEVELS.joinToString()}.",
            )
        }
        val target = provider?.trim()?.takeIf { it.isNotBlank() }?.let {
            AiSettings.provider(it) ?: throw AiFailure(
                "AI_SETTING_INVALID",
                "The provider is one of: ${AiSettings.PROVIDERS.joinToString()}.",
            )
        }
        val current = store.load() ?: KeyStore.Saved()
        // An endpoint given here replaces the saved one; a blank endpoint keeps it.
        val address = endpoint?.trim()?.takeIf { it.isNotBlank() }?.let { LocalModels.endpoint(it, env) }
        val currentProvider = AiSettings.provider(current.provider) ?: environment.provider
        // With no provider given, the provider does not change, so the saved model is kept.
        val keptModel = if (target == null || target == currentProvider) current.model else null
        val next = current.copy(
            model = model?.trim()?.takeIf { it.isNotBlank() } ?: keptModel,
            provider = target ?: current.provider,
            thinking = level ?: current.thinking,
            endpoint = address ?: current.endpoint,
        )
        apply(next)
    }

    suspend fun remove(): AiStatus = settled {
        val current = store.load() ?: KeyStore.Saved()
        // Removes only the key of the provider in use, keeping the other key and the preferences.
        val next = if (models.settings.provider == "openai") {
            current.copy(openaiApiKey = null)
        } else {
            current.copy(apiKey = null)
        }
        // Removal is not checked with a request, because having no key is a valid state.
        if (next.isEmpty()) store.remove() else store.save(next)
        models.configure(with(next, environment))
        models.status()
    }

    // The mutex serialises every change, so two saves cannot interleave their load, check and
    // store steps and overwrite each other.
    private suspend fun settled(change: suspend () -> AiStatus): AiStatus = saving.withLock {
        withContext(Dispatchers.IO) { change() }
    }

    private val saving = Mutex()

    companion object {
        // Distinguishes a key saved in the app from one taken from the environment.
        const val SAVED = "the key saved in this app"

        private const val LIGHT_MODEL = "WTFCODE_AI_LIGHT_MODEL"
    }
}
