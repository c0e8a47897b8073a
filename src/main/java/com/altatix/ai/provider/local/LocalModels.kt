package com.altatix.ai.provider.local

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.Json
import com.altatix.ai.ProviderClient
import com.altatix.ai.provider.Meter
import com.altatix.ai.provider.StreamWait
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import dev.langchain4j.model.output.FinishReason
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A model the user runs themselves, behind a runtime such as Ollama or LM Studio that speaks the
 * OpenAI API on a local port. The endpoint defaults to loopback so that code never leaves the
 * machine, and naming a remote host has to be allowed on purpose.
 *
 * A local runtime may refuse tools. When a request that carries tools is refused for that reason,
 * the refusal is remembered as [tagged] and requests with tools are answered through [ToolTags]
 * from then on.
 */
class LocalModels(
    override val settings: AiSettings,
    usage: UsageRecorder,
    env: Map<String, String> = System.getenv(),
) : ProviderClient {

    // The same address the status row and the model list use; one the guard refuses fails each
    // call rather than the start.
    private val guarded: Result<String> = runCatching { endpoint(settings.endpoint, env) }
    private val endpoint: String = guarded.getOrDefault(DEFAULT_ENDPOINT)
    private val meter = Meter(usage, "local/", "local") { classify(it, endpoint, settings.model) }

    @Volatile private var tagged = false

    private val client: StreamingChatModel by lazy {
        OpenAiStreamingChatModel.builder()
            .baseUrl(endpoint)
            .apiKey("local")
            .modelName(settings.model)
            .maxTokens(settings.maxOutputTokens)
            .timeout(settings.timeout)
            .returnThinking(true)
            .build()
    }

    override fun status(): AiStatus = AiStatus(
        available = settings.available,
        provider = "Local",
        model = settings.model,
        keySource = settings.keySource,
        priced = true,
        lightModel = settings.lightModel,
    )

    override suspend fun check(request: ChatRequest): ChatResponse =
        call("provider-check", request, turnId = null, cancelled = { false }, onText = null)

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse =
        call(purpose, request, turnId, cancelled = { false }, onText = null)

    override suspend fun stream(
        purpose: String, request: ChatRequest, turnId: String?, cancelled: () -> Boolean, onText: (String) -> Unit,
    ): ChatResponse = call(purpose, request, turnId, cancelled, onText)

    private suspend fun call(
        purpose: String, request: ChatRequest, turnId: String?, cancelled: () -> Boolean,
        onText: ((String) -> Unit)?,
    ): ChatResponse {
        if (!settings.available) {
            throw AiFailure("AI_OFF", "Pick an installed model for the local runtime in the app's AI settings.")
        }
        guarded.getOrThrow()
        return meter.run(purpose, turnId, settings.model, onText = onText,
            sent = PromptSize.of(request)) { said ->
            runInterruptible(Dispatchers.IO) { attempt(request, cancelled, said) }
        }
    }

    /** Native tool calling if the runtime does it, the text protocol if it does not. */
    private fun attempt(
        request: ChatRequest, cancelled: () -> Boolean, onText: ((String) -> Unit)?,
    ): ChatResponse {
        val hasTools = !request.toolSpecifications().isNullOrEmpty()
        // Once a refusal has been seen, requests with tools skip the native call; requests without
        // tools still go native.
        if (tagged && hasTools) return tagged(request, cancelled, onText)

        return try {
            nativeChat(request, cancelled, onText)
        } catch (e: Exception) {
            // A failure is rethrown unchanged unless tools were sent and the message chain reads
            // as a tool refusal, so other errors reach the meter's classify step.
            if (!hasTools || !refusesTools(e)) throw e
            // Remember the refusal so later requests with tools go straight to the text protocol.
            System.err.println("AI: ${settings.model} does not take tools; asking for them in text instead.")
            // The flag is never reset, so it holds for the life of this client. It is volatile so
            // that calls on other threads see it.
            tagged = true
            tagged(request, cancelled, onText)
        }
    }

    /** The runtime takes tools, so the request goes out with them as it came in. */
    private fun nativeChat(
        request: ChatRequest, cancelled: () -> Boolean, onText: ((String) -> Unit)?,
    ): ChatResponse {
        // A response format is dropped from the request and carried in the system prompt instead.
        val sent = when (val format = ToolTags.format(request)) {
            null -> request
            else -> {
                val messages = request.messages()
                // Several system messages are merged into one, separated by blank lines, and the
                // format instructions are appended after them.
                val system = messages.filterIsInstance<SystemMessage>().joinToString("\n\n") { it.text() }
                val rest = messages.filterNot { it is SystemMessage }
                request.toBuilder().responseFormat(null)
                    .messages(listOf(SystemMessage.from(listOf(system, format).filter { it.isNotBlank() }.joinToString("\n\n"))) + rest)
                    .build()
            }
        }
        val filter = onText?.let { ToolTags.Filter(it) }
        // Streamed text passes through the tag filter before reaching the caller, so tool tags the
        // model writes are not shown as text.
        val answer = await(sent, cancelled) { filter?.feed(it) }
        // finish is called after the stream ends so text the filter was still holding back is
        // delivered.
        filter?.finish()
        val message = answer.aiMessage()
        // Only the text outside tool tags is kept in the answer.
        val cleaned = message.text()?.let { ToolTags.parse(it).text }?.takeIf { it.isNotBlank() }
        // Blank cleaned text becomes null, so a message that held only tool tags carries no text.
        return ChatResponse.Builder(answer).aiMessage(message.toBuilder().text(cleaned).build()).build()
    }

    /** The runtime does not take tools, so they ride in the prompt and calls come back in text. */
    private fun tagged(
        request: ChatRequest, cancelled: () -> Boolean, onText: ((String) -> Unit)?,
    ): ChatResponse {
        // The conversation goes out as one system message and one user prompt.
        val turn = ToolTags.flatten(request)
        val filter = onText?.let { ToolTags.Filter(it) }
        // Because the flattened prompt carries the whole conversation, the runtime never sees the
        // tools as tool specifications.
        val answer = await(
            ChatRequest.builder()
                .messages(SystemMessage.from(turn.system.ifBlank { "You are a helpful assistant." }),
                    UserMessage.from(listOf(TextContent.from(turn.prompt)) + turn.media))
                .build(),
            cancelled,
            onText = { filter?.feed(it) },
        )
        filter?.finish()
        val parsed = ToolTags.parse(answer.aiMessage().text().orEmpty())
        val requests = parsed.requests
        return ChatResponse.builder()
            .aiMessage(AiMessage.builder().text(parsed.text.takeIf { it.isNotBlank() })
                .toolExecutionRequests(requests).build())
            .finishReason(if (requests.isNotEmpty()) FinishReason.TOOL_EXECUTION else answer.finishReason())
            .tokenUsage(answer.tokenUsage()).modelName(answer.modelName()).build()
    }

    private fun await(
        request: ChatRequest, cancelled: () -> Boolean, onText: (String) -> Unit,
    ): ChatResponse = StreamWait.await(
        start = { handler -> client.chat(request, handler) },
        quiet = settings.timeout.plusSeconds(30),
        stalled = {
            AiFailure("AI_TIMEOUT",
                "The local model stopped responding for ${settings.timeout.seconds} s. Try again.",
                retryable = true)
        },
        cancelled = cancelled, onText = onText,
    )

    companion object {
        private const val DEFAULT_ENDPOINT = "http://127.0.0.1:11434/v1"

        /**
         * The endpoint a runtime is running at, guarded against code leaving the machine.
         *
         * Ollama answers on :11434, LM Studio on :1234. A host other than this machine is refused
         * unless WTFCODE_AI_LOCAL_ALLOW_REMOTE is true.
         */
        fun endpoint(text: String?, env: Map<String, String> = System.getenv()): String {
            val raw = text?.trim()?.takeIf { it.isNotBlank() } ?: return DEFAULT_ENDPOINT
            val uri = runCatching { URI(if ("://" in raw) raw else "http://$raw") }.getOrNull()
                ?.takeIf { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() }
                ?: throw AiFailure("AI_SETTING_INVALID",
                    "That is not a URL. Ollama listens at $DEFAULT_ENDPOINT, LM Studio at http://127.0.0.1:1234/v1.")
            // URI.host keeps the brackets of an IPv6 literal, so they are stripped before
            // comparing with "::1". Only these exact spellings count as this machine; any other
            // host needs the environment flag.
            val host = uri.host.lowercase().trim('[', ']')
            val loopback = host in setOf("localhost", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1")
            if (!loopback && env["WTFCODE_AI_LOCAL_ALLOW_REMOTE"]?.lowercase() != "true") {
                throw AiFailure("AI_SETTING_INVALID",
                    "The local model must run on this machine (localhost or 127.0.0.1), so code never leaves it. " +
                    "Set WTFCODE_AI_LOCAL_ALLOW_REMOTE=true to use another host on purpose.")
            }
            // A URL that names only the server gets the API path /v1.
            val path = uri.path.orEmpty().trimEnd('/').ifBlank { "/v1" }
            // An IPv6 host needs its brackets back in the rebuilt URL, or its colons would read as
            // a port separator.
            val name = uri.host.let { if (':' in it && !it.startsWith("[")) "[$it]" else it }
            return "${uri.scheme}://$name${if (uri.port > 0) ":${uri.port}" else ""}$path"
        }

        /**
         * The model ids a runtime lists at its OpenAI-compatible `/models`, sorted.
         * Throws an [AiFailure] when nothing answers or the answer cannot be read.
         */
        fun installed(endpoint: String, timeout: Duration = Duration.ofSeconds(3)): List<String> {
            val response = try {
                http.send(
                    HttpRequest.newBuilder(URI("$endpoint/models")).timeout(timeout).GET().build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
            } catch (e: Exception) {
                // Any send failure, whether refused, timed out or a bad URI, is reported the same
                // way as nothing answering.
                throw AiFailure("AI_PROVIDER_UNAVAILABLE",
                    "Nothing answered at $endpoint. Start Ollama (`ollama serve`) or LM Studio's server, then try again.")
            }
            if (response.statusCode() !in 200..299) {
                throw AiFailure("AI_PROVIDER_ERROR", "$endpoint answered ${response.statusCode()} when asked for its models.")
            }
            val data = runCatching { Json.mapper.readTree(response.body()) }.getOrNull()
                ?: throw AiFailure("AI_PROVIDER_ERROR", "$endpoint did not answer like an OpenAI-compatible server.")
            // Entries without a non-blank "id" are skipped; a body without a "data" array yields
            // an empty list rather than an error.
            return data.path("data").mapNotNull { it.path("id").asString(null)?.takeIf(String::isNotBlank) }.sorted()
        }

        /** Whether a failure, or any of its causes, says that tools are not supported. */
        fun refusesTools(e: Throwable): Boolean {
            // The messages of the whole cause chain are searched, since the runtime's refusal is
            // often wrapped by an HTTP or client exception.
            val text = generateSequence(e) { it.cause }.joinToString(" ") { it.message.orEmpty() }.lowercase()
            return "tool" in text && (
                "not support" in text || "unsupported" in text || "does not support" in text
            )
        }

        /** Turns a failure and its causes into the [AiFailure] the user is shown. */
        fun classify(e: Throwable, endpoint: String, model: String): AiFailure {
            // The class names go into the searched text too, so a wrapped connection failure is
            // found even when its message is empty.
            val chain = generateSequence(e) { it.cause }.toList()
            val text = chain.joinToString(" ") { "${it::class.simpleName} ${it.message.orEmpty()}" }.lowercase()
            // Order matters: connection failures are checked before tool refusals, and those
            // before the looser "404" and "timeout" matches, which could also appear in their
            // text.
            return when {
                chain.any { it is ConnectException } || "connection refused" in text ||
                    "connectexception" in text -> AiFailure("AI_PROVIDER_UNAVAILABLE",
                    "Nothing answered at $endpoint. Start Ollama (`ollama serve`) or LM Studio's server, then try again.")
                refusesTools(e) -> AiFailure("AI_TOOLS_UNSUPPORTED",
                    "$model does not support tool calls. Pick a model that does in the app's AI settings.")
                "404" in text || "model" in text && "not found" in text -> AiFailure("AI_MODEL_NOT_FOUND",
                    "The local runtime has no model named $model. Pull it (`ollama pull $model`) or pick an installed one in Settings.")
                "timeout" in text || "timed out" in text -> AiFailure("AI_TIMEOUT",
                    "The local model took too long to answer. Try again.", retryable = true)
                "context" in text && ("length" in text || "window" in text || "too long" in text) ->
                    AiFailure("AI_CONTEXT_TOO_LONG",
                        "The question and the code read for it do not fit $model's context window. Ask a narrower question or load a model with a longer context.")
                else -> AiFailure("AI_PROVIDER_ERROR", "The local model failed to answer.")
            }
        }

        private val http: HttpClient by lazy {
            // The short connect timeout makes listing fail fast when no runtime is listening; the
            // per-request timeout bounds the wait for the answer.
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
        }
    }
}
