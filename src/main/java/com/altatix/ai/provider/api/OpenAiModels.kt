package com.altatix.ai.provider.api

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.ProviderClient
import com.altatix.ai.provider.Meter
import com.altatix.ai.provider.StatusCodes
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.PartialThinking
import dev.langchain4j.model.chat.response.PartialThinkingContext
import dev.langchain4j.model.chat.response.PartialToolCall
import dev.langchain4j.model.chat.response.PartialToolCallContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.chat.response.StreamingHandle
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiChatRequestParameters
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * The OpenAI provider: a main model for the key check, streaming turns and chat fallbacks,
 * and an optional light model for chat calls. Without a key, [AiSettings] reports that AI is off.
 */
class OpenAiModels(
    override val settings: AiSettings,
    private val usage: UsageRecorder,
    private val keyEditable: Boolean = false,
    private val baseUrl: String = "https://api.openai.com/v1",
) : ProviderClient {

    private val meter = Meter(usage, "", "openai",
        classify = ::classify,
        redact = { redact(it, settings.apiKey) })

    /** Streaming turns always run at the configured thinking level (the user's choice). */
    private val streaming: OpenAiStreamingChatModel by lazy {
        val b =
            OpenAiStreamingChatModel.builder().baseUrl(baseUrl).apiKey(settings.apiKey)
                .modelName(settings.model)
                .maxCompletionTokens(settings.maxOutputTokens).timeout(settings.timeout).store(false)
        // Applied only when reasoningEffort returns a value; otherwise the request carries no
        // effort field.
        reasoningEffort(settings.model, settings.thinking)?.let(b::reasoningEffort)
        b.build()
    }

    /** The main model: the key check and the fallback for chat calls. Built on first use. */
    private val main: OpenAiChatModel by lazy { whole(settings.model) }

    /** The configured light model for chat calls, or null when there is none. Built on first use. */
    private val light: OpenAiChatModel? by lazy { settings.lightModel?.let(::whole) }

    /**
     * Set when the light model has failed in a way a retry won't fix; chat calls then go to
     * the main model instead.
     */
    @Volatile
    private var lightUnusable = false

    private fun whole(model: String): OpenAiChatModel {
        val b =
            OpenAiChatModel.builder().baseUrl(baseUrl).apiKey(settings.apiKey).modelName(model)
                .maxCompletionTokens(settings.maxOutputTokens).timeout(settings.timeout).store(false)
                .maxRetries(0)
        // Non-streaming calls run at "low" unless the user chose the provider's default.
        val level = if (settings.thinking == "default") "default" else "low"
        reasoningEffort(model, level)?.let(b::reasoningEffort)
        return b.build()
    }

    override fun status(): AiStatus =
        AiStatus(
            available = settings.available,
            provider = "OpenAI",
            model = settings.model,
            keySource = settings.keySource,
            priced = usage.priced(settings.model),
            lightModel = settings.lightModel,
            keyHint = settings.apiKey?.takeIf { it.length >= 12 }?.takeLast(4),
            keySaved = settings.keySaved,
            keyEditable = keyEditable,
            thinking = settings.thinking,
            providerId = "openai",
        )

    override suspend fun check(request: ChatRequest): ChatResponse =
        call("key-check", model = settings.model, retry = false, sent = PromptSize.NONE) {
            // The key check does not retry and records no prompt size, so a bad key fails on the
            // first answer.
            runInterruptible(Dispatchers.IO) { main.chat(prepared(request)) }
        }

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse {
        val light = settings.lightModel
        // Auth failures and AI being off are rethrown; any other light-model failure falls back
        // to the main model, and failures a retry won't fix also retire the light model.
        if (settings.available && light != null && !lightUnusable) {
            try {
                val sent = PromptSize.of(request)
                return call(purpose, turnId, model = light, retry = true, sent = sent) {
                    // Uses the lazy light model rather than the local name, which holds only the
                    // model id; it is non-null because lightModel was non-null above.
                    runInterruptible(Dispatchers.IO) { this.light!!.chat(prepared(request)) }
                }
            } catch (failure: AiFailure) {
                // These two codes are rethrown because the main model shares the same key and
                // settings and would fail the same way.
                if (failure.code in setOf("AI_PROVIDER_AUTH", "AI_OFF")) throw failure
                if (failure.code in
                    setOf("AI_MODEL_NOT_FOUND", "AI_THINKING_UNSUPPORTED", "AI_PROVIDER_ERROR")
                ) {
                    // Only these codes retire the light model for the life of this instance; rate
                    // limits, timeouts and outages still fall back for this call but leave the
                    // light model in use for the next.
                    lightUnusable = true
                }
            }
        }
        // Reached when there is no light model, when it is retired, when AI is off (call then
        // throws AI_OFF), or after a light-model failure that was not rethrown.
        return call(purpose, turnId, model = settings.model, retry = true, sent = PromptSize.of(request)) {
            runInterruptible(Dispatchers.IO) { main.chat(prepared(request)) }
        }
    }

    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse =
        call(purpose, turnId, model = settings.model, retry = true, onText = onText,
            sent = PromptSize.of(request)) { said ->
            if (cancelled()) throw AiFailure("AI_STOPPED", "Stopped.")
            val done = CompletableDeferred<ChatResponse>()
            val handleRef = AtomicReference<StreamingHandle?>()
            // Starts at request time, so a stream that never sends a chunk also hits the silence
            // limit.
            val lastSignal = AtomicLong(System.nanoTime())
            val handler =
                object : StreamingChatResponseHandler {
                    // Thinking, tool-call arguments, and text all count as signs of life, so a
                    // turn that only reasons for a while does not read as a dead stream.
                    override fun onPartialResponse(
                        partialResponse: PartialResponse,
                        context: PartialResponseContext,
                    ) = markSignal(handleRef, lastSignal, done, context.streamingHandle()).let {
                        // Text is forwarded only while the turn is still open; an exception from
                        // the callback fails the turn.
                        if (it) {
                            try {
                                said?.invoke(partialResponse.text())
                            } catch (e: Exception) {
                                // Fails the waiting loop instead of throwing into the provider's
                                // callback thread.
                                done.completeExceptionally(e)
                            }
                        }
                    }

                    override fun onPartialToolCall(
                        partialToolCall: PartialToolCall,
                        context: PartialToolCallContext,
                    ) {
                        markSignal(handleRef, lastSignal, done, context.streamingHandle())
                    }

                    override fun onPartialThinking(
                        partialThinking: PartialThinking,
                        context: PartialThinkingContext,
                    ) {
                        markSignal(handleRef, lastSignal, done, context.streamingHandle())
                    }

                    override fun onCompleteResponse(completeResponse: ChatResponse) {
                        done.complete(completeResponse)
                    }

                    override fun onError(error: Throwable) {
                        done.completeExceptionally(error)
                    }
                }
            try {
                runInterruptible(Dispatchers.IO) {
                    // Only starts the stream; the answer arrives through handler, and the loop
                    // below waits for it.
                    streaming.chat(prepared(request), handler)
                }
                while (!done.isCompleted) {
                    // Honor stop requests, and fail when the provider has been silent for longer
                    // than its timeout plus a grace period.
                    if (cancelled()) throw AiFailure("AI_STOPPED", "Stopped.")
                    // Silence limit is the configured timeout plus 5 s; with a 60 s timeout the
                    // stream fails after 65 s without any partial response, tool call or thinking
                    // chunk.
                    val grace = settings.timeout.toNanos() + 5_000_000_000L
                    if (System.nanoTime() - lastSignal.get() > grace) {
                        throw AiFailure(
                            "AI_TIMEOUT",
                            "OpenAI stopped responding. Try again.",
                            true,
                        )
                    }
                    // Polls every 100 ms so stop requests and the silence limit are noticed
                    // quickly.
                    delay(100.milliseconds)
                }
                // Returns the response or rethrows the error passed to onError or from the text
                // callback.
                done.await()
            } finally {
                // Whatever happened, stop the provider stream on the way out.
                done.cancel()
                // The handle is only known after the first chunk; if none arrived there is nothing
                // to cancel here, and markSignal cancels any later chunk's stream instead.
                handleRef.get()?.cancel()
            }
        }

    /**
     * Sends the request's own output limit, or the configured one, as `max_completion_tokens`,
     * and clears `maxOutputTokens` so the provider never receives both limits.
     */
    private fun prepared(request: ChatRequest): ChatRequest =
        request.toBuilder()
            .parameters(
                OpenAiChatRequestParameters.builder()
                    .overrideWith(request.parameters())
                    .maxOutputTokens(null)
                    .maxCompletionTokens(request.maxOutputTokens() ?: settings.maxOutputTokens)
                    .build()
            )
            .build()

    private suspend fun call(
        purpose: String,
        turnId: String? = null,
        model: String,
        retry: Boolean,
        onText: ((String) -> Unit)? = null,
        sent: PromptSize = PromptSize.NONE,
        block: suspend (((String) -> Unit)?) -> ChatResponse,
    ): ChatResponse {
        // Checked before any lazy model is built, so a missing key never reaches a model builder.
        if (!settings.available) {
            throw AiFailure(
                "AI_OFF",
                "AI is off. Add an OpenAI API key in the app's AI settings.",
            )
        }
        // Only streaming turns use the thinking setting as is; other calls run at "low" unless
        // the setting is "default".
        val level = if (onText == null && settings.thinking != "default") "low" else settings.thinking
        // The level is passed only for metering; the request models above set their own reasoning
        // effort.
        return meter.run(purpose, turnId, model, retry, onText, sent, level) { said -> block(said) }
    }

    private fun markSignal(
        handle: AtomicReference<StreamingHandle?>,
        lastSignal: AtomicLong,
        done: CompletableDeferred<ChatResponse>,
        stream: StreamingHandle,
    ): Boolean {
        handle.set(stream)
        lastSignal.set(System.nanoTime())
        // A chunk that arrives after the turn was cancelled stops the provider stream right away,
        // since the handle may not have been known when the finally block ran.
        if (done.isCancelled) stream.cancel()
        // False once the turn has completed or failed, so text arriving late is not passed on to
        // the caller.
        return !done.isCompleted
    }

    companion object {
        /**
         * Maps the thinking setting to OpenAI's `reasoning_effort` for [model]: null for "default"
         * and for models outside the gpt-5 family and o1/o3/o4; "minimal" becomes "low" except on
         * gpt-5, gpt-5-mini and gpt-5-nano (optionally date-pinned).
         */
        fun reasoningEffort(model: String, level: String): String? {
            // Checked before the model, so "default" never sends an effort field for any model.
            if (level == "default") return null // no effort field at all — the provider's own default
            val id = model.lowercase()
            val isGpt5 = id.startsWith("gpt-5")
            // Whole-id match: "o3" and "o4-mini" qualify, "o2" and "gpt-4o" do not.
            val isOSeries = Regex("o[134](?:-.*)?").matches(id)
            if (!isGpt5 && !isOSeries) return null
            // The regex must match the whole id, so "gpt-5-mini-2025-01-01" keeps "minimal" while
            // "gpt-5.1" or "gpt-5-pro" gets "low".
            return if (level == "minimal" && !Regex("gpt-5(?:-mini|-nano)?(?:-\\d{4}-\\d{2}-\\d{2})?")
                    .matches(id)
            ) "low" else level
        }

        fun classify(error: Throwable): AiFailure {
            // Joins the class name and message of every cause in the chain, so a status code or
            // error type wrapped deep inside is still found.
            val text =
                generateSequence(error) { it.cause }
                    .joinToString(" ") { "${it::class.simpleName} ${it.message.orEmpty()}" }
                    .lowercase()
            // Order matters: the first matching branch wins, so an auth error that also mentions a
            // timeout is still reported as auth.
            return when {
                StatusCodes.mentions(text, 401) || StatusCodes.mentions(text, 403) ||
                    text.contains("authentication") || text.contains("invalid_api_key") ->
                    AiFailure(
                        "AI_PROVIDER_AUTH",
                        "OpenAI refused the API key. Check the key in the app's AI settings.",
                    )
                // insufficient_quota is a billing failure: waiting won't help, so it is not retryable.
                text.contains("insufficient_quota") ->
                    AiFailure(
                        "AI_RATE_LIMITED",
                        "OpenAI says this key's quota is used up. Check the plan and billing for the key.",
                    )
                // Placed after insufficient_quota so a billing failure is not marked retryable;
                // the bare "quota" test catches other quota wording.
                StatusCodes.mentions(text, 429) || text.contains("rate_limit") || text.contains("quota") ->
                    AiFailure(
                        "AI_RATE_LIMITED",
                        "OpenAI's rate limit or quota was reached. Wait a moment and try again.",
                        true,
                    )
                StatusCodes.mentions(text, 404) || text.contains("model_not_found") ->
                    AiFailure(
                        "AI_MODEL_NOT_FOUND",
                        "OpenAI does not offer that model for this key. Check the model in the app's AI settings.",
                    )
                // A model that rejects the thinking setting; a retry would hit the same rejection.
                text.contains("reasoning_effort") ->
                    AiFailure(
                        "AI_THINKING_UNSUPPORTED",
                        "This model refused the thinking setting. Choose default thinking in the app's AI settings.",
                    )
                // Placed after the status and error-name checks, so a 404 whose text mentions a
                // timeout is still reported as a missing model.
                text.contains("timeout") || text.contains("timed out") ->
                    AiFailure("AI_TIMEOUT", "OpenAI took too long to answer. Try again.", true)
                // "connectexception" matches the lowercased simple name of a wrapped connection
                // exception.
                StatusCodes.mentions(text, 500) || StatusCodes.mentions(text, 502) ||
                    StatusCodes.mentions(text, 503) || StatusCodes.mentions(text, 504) ||
                    text.contains("connectexception") ->
                    AiFailure(
                        "AI_PROVIDER_UNAVAILABLE",
                        "OpenAI is unavailable right now. Try again shortly.",
                        true,
                    )
                else -> AiFailure("AI_PROVIDER_ERROR", "The request to OpenAI failed.")
            }
        }

        /** Masks [apiKey] in an error message; the regex also masks any other `sk-` key in it. */
        fun redact(message: String, apiKey: String?): String =
            (if (apiKey.isNullOrBlank()) message else message.replace(apiKey, "…"))
                .replace(Regex("sk-[A-Za-z0-9_-]+"), "…")
    }
}
