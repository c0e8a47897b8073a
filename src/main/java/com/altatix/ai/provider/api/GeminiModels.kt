package com.altatix.ai.provider.api

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ProviderClient
import com.altatix.ai.provider.StatusCodes
import com.altatix.ai.provider.StreamWait
import com.altatix.ai.usage.AgentRun
import com.altatix.ai.usage.FailureLog
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.googleai.GeminiThinkingConfig
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel
import dev.langchain4j.model.googleai.GoogleAiGeminiTokenUsage
import dev.langchain4j.model.output.TokenUsage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible

/** Google Gemini through an API key; usage is metered by the token counts the API reports. */
class GeminiModels(
    settings: AiSettings,
    private val usage: UsageRecorder,
    private val keyEditable: Boolean = false,
    private val baseUrl: String = "https://generativelanguage.googleapis.com/v1beta",
) : ProviderClient {
    // The models for one set of settings; replaced whole when the settings change.
    @Volatile private var clients = Clients(settings, baseUrl)

    override val settings: AiSettings get() = clients.settings

    fun configure(settings: AiSettings) {
        // The old Clients and any models it built are dropped. The light-model unusable flag
        // resets with it.
        clients = Clients(settings, baseUrl)
    }

    /**
     * Only the last four characters of the key are shown, and only for keys of at least 12
     * characters. Shorter keys show nothing.
     */
    override fun status(): AiStatus = AiStatus(
        settings.available,
        "Gemini",
        settings.model,
        settings.keySource,
        usage.priced(settings.model),
        settings.lightModel,
        settings.apiKey?.takeIf { it.length >= 12 }?.takeLast(4),
        settings.keySaved,
        keyEditable,
        settings.thinking,
    )

    override suspend fun check(request: ChatRequest): ChatResponse = runInterruptible(Dispatchers.IO) {
        // Clients is captured once, so the model checked matches the settings used to meter it.
        val c = clients
        metered("key-check", null, c.settings.model, null, PromptSize.of(request), wholeThinking("low")) {
            c.whole.chat(request)
        }
    }

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse {
        val run = currentCoroutineContext()[AgentRun]
        return runInterruptible(Dispatchers.IO) { whole(purpose, request, turnId, run) }
    }

    private fun whole(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        run: AgentRun?,
    ): ChatResponse {
        // Clients is read once, so a concurrent configure cannot mix the models or settings of two
        // configurations within one call.
        val c = clients
        // The light model is skipped once it was marked unusable for these settings. The main
        // model is used instead.
        val light = c.light?.takeIf { !c.lightUnusable }
        if (light != null) {
            try {
                // Metered and classified like every other call.
                return metered(
                    purpose,
                    turnId,
                    c.settings.lightModel!!,
                    run,
                    PromptSize.of(request),
                    wholeThinking("minimal"),
                ) {
                    light.chat(request)
                }
            } catch (e: AiFailure) {
                // A rejected key or AI being off applies to the main model too, so it is passed on.
                // Any other failure falls through to the main model; failures that look permanent
                // mark the light model unusable for the rest of these settings.
                if (e.code == "AI_PROVIDER_AUTH" || e.code == "AI_OFF") throw e
                // AI_PROVIDER_ERROR counts as permanent here, so any unclassified failure disables
                // the light model until configure builds new Clients.
                if (e.code in setOf("AI_MODEL_NOT_FOUND", "AI_THINKING_UNSUPPORTED", "AI_PROVIDER_ERROR")) {
                    c.lightUnusable = true
                    System.err.println(
                        "AI: ${c.settings.lightModel} is not usable (${e.code}); " +
                            "using ${c.settings.model} for titles and summaries.",
                    )
                }
            }
        }
        return metered(purpose, turnId, c.settings.model, run, PromptSize.of(request), wholeThinking("low")) {
            c.whole.chat(request)
        }
    }

    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse {
        val run = currentCoroutineContext()[AgentRun]
        return runInterruptible(Dispatchers.IO) { streamed(purpose, request, turnId, cancelled, onText, run) }
    }

    // Once text has reached the terminal a failure is no longer retried, since a second
    // attempt would replay the answer from its start.
    private fun streamed(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
        run: AgentRun?,
    ): ChatResponse {
        // Set as soon as any non-empty text has been passed on.
        val spoke = AtomicBoolean(false)
        // Wraps onText so that metered can tell, through spoke, whether any text reached the
        // caller.
        val said = { chunk: String ->
            if (chunk.isNotEmpty()) spoke.set(true)
            onText(chunk)
        }
        // Clients is read once, so the call, its retries and its metering keep one configuration
        // even if configure runs meanwhile.
        val c = clients
        return metered(
            purpose,
            turnId,
            c.settings.model,
            run,
            PromptSize.of(request),
            c.settings.thinking,
            spoke::get,
        ) {
            // A stream is given up only after the configured timeout plus a 5 s grace. This leaves
            // room for the client's own timeout to fire first.
            StreamWait.await(
                { c.streaming.chat(request, it) },
                c.settings.timeout.plusNanos(STALL_GRACE_NANOS),
                {
                    AiFailure(
                        "AI_TIMEOUT",
                        "Gemini stopped responding for ${c.settings.timeout.seconds} s. Try again.",
                        retryable = true,
                    )
                },
                cancelled,
                said,
            )
        }
    }

    /** The given level, unless thinking is left at the provider's default. */
    private fun wholeThinking(level: String): String = if (settings.thinking == "default") "default" else level

    /**
     * Everything sent to Gemini goes through here, so the metering, the error matrix and the
     * retries are the same on every path.
     */
    private fun metered(
        purpose: String,
        turnId: String?,
        model: String,
        run: AgentRun?,
        sent: PromptSize,
        thinking: String,
        spoke: () -> Boolean = { false },
        call: () -> ChatResponse,
    ): ChatResponse {
        // This check sits outside the retry loop, so AI being off is never retried or recorded.
        if (!settings.available) {
            throw AiFailure("AI_OFF", "AI is off. Add a Gemini API key in the app's AI settings.")
        }
        var retries = 0
        while (true) {
            val started = System.nanoTime()
            try {
                val response = call()
                // Missing token usage counts as zero input and zero output.
                val (inputTokens, outputTokens) = tokens(response.tokenUsage())
                // A failure to record usage is only logged. The response is still returned.
                runCatching {
                    usage.record(
                        purpose,
                        response.metadata()?.modelName() ?: model,
                        inputTokens,
                        outputTokens,
                        (System.nanoTime() - started) / 1_000_000,
                        ok = true,
                        turnId = turnId,
                        run = run,
                        sent = sent,
                        provider = "gemini",
                        thinking = thinking,
                    )
                }.onFailure { e ->
                    System.err.println(
                        "AI usage not recorded: ${e::class.simpleName}: ${e.message.orEmpty().take(300)}",
                    )
                }
                return response
            } catch (e: Exception) {
                // Failures already mapped keep their code. Any other exception goes through
                // classify.
                val mapped = e as? AiFailure ?: classify(e)
                // A stopped call is neither recorded as a failure nor logged.
                if (mapped.code != "AI_STOPPED") {
                    runCatching {
                        usage.record(
                            purpose,
                            model,
                            0,
                            0,
                            (System.nanoTime() - started) / 1_000_000,
                            ok = false,
                            turnId = turnId,
                            run = run,
                            failure = mapped.code,
                            sent = sent,
                            provider = "gemini",
                            thinking = thinking,
                            failureLog = FailureLog.of(e) { message ->
                                val key = settings.apiKey?.takeIf { it.isNotBlank() }
                                (if (key == null) message else message.replace(key, "…")).replace(KEY_PARAM, "key=…")
                            },
                        )
                    }
                    System.err.println(
                        "AI $purpose failed (${mapped.code}): ${e::class.simpleName}: ${redact(e.message).take(300)}",
                    )
                }
                // Text already shown cannot be taken back, so a retry would repeat it; the
                // failure is passed on as not retryable instead.
                if (mapped.retryable && spoke()) {
                    // A retryable failure becomes non-retryable once text was shown, so callers do
                    // not retry it either.
                    throw AiFailure(mapped.code, mapped.message, false)
                }
                // RETRIES = 2 allows at most three attempts. The waits are 2 s after the first
                // failure and 4 s after the second.
                if (!mapped.retryable || ++retries > RETRIES) throw mapped
                Thread.sleep(BACKOFF_MS * retries)
            }
        }
    }

    /** The models for one set of settings, each built on first use. */
    private class Clients(val settings: AiSettings, private val baseUrl: String) {
        // Built lazily, so settings without a usable key fail only when a stream is first made.
        val streaming: StreamingChatModel by lazy {
            GoogleAiGeminiStreamingChatModel.builder()
                .baseUrl(baseUrl)
                .apiKey(settings.apiKey)
                .modelName(settings.model)
                .maxOutputTokens(settings.maxOutputTokens)
                .timeout(settings.timeout)
                .apply { GeminiModels.thinkingConfig(settings.model, settings.thinking)?.let { thinkingConfig(it) } }
                // Thought parts are returned and sent back with the conversation.
                .returnThinking(true)
                .sendThinking(true)
                .build()
        }

        val whole: ChatModel by lazy { whole(settings.model, "low") }

        /** Built on first use; null when no light model is set. */
        val light: ChatModel? by lazy { settings.lightModel?.let { whole(it, "minimal") } }

        /** Once the light model fails for a reason that looks permanent, it is not tried again. */
        @Volatile var lightUnusable: Boolean = false

        private fun whole(model: String, level: String): ChatModel = GoogleAiGeminiChatModel.builder()
            .baseUrl(baseUrl)
            .apiKey(settings.apiKey)
            .modelName(model)
            .maxOutputTokens(settings.maxOutputTokens)
            .timeout(settings.timeout)
            .maxRetries(0)
            .apply {
                // This mirrors wholeThinking, so the model's thinking config matches the level
                // that is metered.
                GeminiModels.thinkingConfig(model, if (settings.thinking == "default") "default" else level)
                    ?.let { thinkingConfig(it) }
            }
            .returnThinking(true)
            .sendThinking(true)
            .build()
    }

    companion object {
        /** Thinking budgets by level, for the models that take a budget. */
        private val BUDGETS = mapOf("minimal" to 512, "low" to 1024, "medium" to 4096, "high" to 16384)

        private const val RETRIES = 2
        private const val BACKOFF_MS = 2_000L

        /** Extra wait past the timeout before a stalled stream is given up. */
        private const val STALL_GRACE_NANOS = 5_000_000_000L

        /**
         * How Gemini is told to think, by model generation. Gemini 3 and `-latest` models take a
         * level (pro models only `low` or `high`), Gemini 2.5 a token budget; null sends no config.
         */
        fun thinkingConfig(model: String, level: String): GeminiThinkingConfig? {
            // "default" sends no thinking config at all and leaves thinking to the provider.
            if (level == "default") return null
            // "models/Gemini-3-Pro" and "gemini-3-pro" are treated alike, so the checks below see
            // a bare lowercase name.
            val name = model.lowercase().removePrefix("models/")
            val thinks = name.startsWith("gemini-3") || name.endsWith("-latest")
            return when {
                // Pro models take only two levels. "minimal" and "low" become "low"; every other
                // level becomes "high".
                thinks && name.contains("pro") -> GeminiThinkingConfig
                    .builder()
                    .thinkingLevel(if (level == "minimal" || level == "low") "low" else "high")
                    .build()
                thinks -> GeminiThinkingConfig
                    .builder()
                    .thinkingLevel(level)
                    .build()
                // Gemini 2.5 takes a budget, for example "low" gives 1024 tokens. getValue throws
                // for a level that is not in BUDGETS, since "default" has already returned.
                name.startsWith("gemini-2.5") -> GeminiThinkingConfig
                    .builder()
                    .thinkingBudget(BUDGETS.getValue(level))
                    .build()
                else -> null
            }
        }

        /**
         * Thought tokens count as output. They are added unless the reported total shows that
         * the output count already holds them.
         */
        fun tokens(usage: TokenUsage?): Pair<Long, Long> {
            val input = usage?.inputTokenCount()?.toLong() ?: 0
            var output = usage?.outputTokenCount()?.toLong() ?: 0
            val thoughts = (usage as? GoogleAiGeminiTokenUsage)?.thoughtsTokenCount()?.toLong() ?: 0
            val total = usage?.totalTokenCount()?.toLong()
            // Thought tokens are added only when the total leaves room for them. With input 100,
            // output 50 and thoughts 30, a total of 180 (or no total) gives output 80. A total of
            // 150 means the output count already holds the thoughts, so output stays 50.
            if (thoughts > 0 && (total == null || total >= input + output + thoughts)) output += thoughts
            return input to output
        }

        // Maps a transport error to a failure by the status codes and wording in its messages.
        fun classify(e: Throwable): AiFailure {
            // The cause's message is included because the wrapped transport error often carries
            // the status code or wording.
            val text = (e.message.orEmpty() + " " + e.cause?.message.orEmpty()).lowercase()
            // Order matters here. A 400 that mentions thinking must win over the other branches.
            // The per-day quota check comes before the generic quota branch, so a used-up daily
            // quota is not retryable, while other rate limits are.
            return when {
                "thinking" in text && (StatusCodes.mentions(text, 400) || "invalid" in text) -> AiFailure(
                    "AI_THINKING_UNSUPPORTED",
                    "This model refused the thinking setting. Set WTFCODE_AI_THINKING=default and restart the CLI.",
                )
                "api key" in text || "api_key" in text || StatusCodes.mentions(text, 401) ||
                    StatusCodes.mentions(text, 403) || "permission" in text -> AiFailure(
                    "AI_PROVIDER_AUTH",
                    "Gemini refused the API key. Check the key in the app's AI settings.",
                )
                "perday" in text && ("quota" in text || "resource_exhausted" in text) -> AiFailure(
                    "AI_RATE_LIMITED",
                    "Gemini's daily quota for this key is used up. Try again tomorrow, or use another key or model.",
                )
                StatusCodes.mentions(text, 429) || "quota" in text || "rate limit" in text ||
                    "rate_limit" in text || "ratelimit" in text || "resource_exhausted" in text -> AiFailure(
                    "AI_RATE_LIMITED",
                    "Gemini's rate limit or quota was reached. Wait a moment and try again.",
                    true,
                )
                StatusCodes.mentions(text, 404) || ("not found" in text && "model" in text) -> AiFailure(
                    "AI_MODEL_NOT_FOUND",
                    "Gemini does not know that model. Check the model in the app's AI settings.",
                )
                "timeout" in text || "timed out" in text -> AiFailure(
                    "AI_TIMEOUT",
                    "Gemini took too long to answer. Try again.",
                    true,
                )
                // Server errors and overload are retryable. Anything unmatched below is not.
                StatusCodes.mentions(text, 500) || StatusCodes.mentions(text, 502) ||
                    StatusCodes.mentions(text, 503) || "unavailable" in text || "overloaded" in text -> AiFailure(
                    "AI_PROVIDER_UNAVAILABLE",
                    "Gemini is unavailable right now. Try again shortly.",
                    true,
                )
                else -> AiFailure("AI_PROVIDER_ERROR", "The request to Gemini failed.")
            }
        }

        /** The API key as a URL query parameter. */
        private val KEY_PARAM = Regex("""key=[^&\s]+""")

        /**
         * Whitespace is collapsed so a multi-line message logs as one line, and the key in a query
         * parameter is hidden.
         */
        fun redact(message: String?): String =
            message.orEmpty().replace(Regex("""\s+"""), " ").replace(KEY_PARAM, "key=…")
    }
}
