/*
 * Runs an ACP agent from its command line behind the chat-model interface. Each check, chat or
 * stream call resolves the agent binary and hands the work to a Meter, built with the usage
 * recorder and a failure classifier, while a CliGate obtained by provider name admits the block.
 * Inside, the request is flattened to text and sent to AcpReply on the IO dispatcher, and the
 * answer is parsed for tool tags into a ChatResponse. The agent spec is looked up at construction,
 * so an unknown provider fails before any call.
 */
package com.altatix.ai.provider.acp

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.CachedTokenUsage
import com.altatix.ai.Housekeeping
import com.altatix.ai.ProviderClient
import com.altatix.ai.provider.Meter
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.provider.cli.CliFailure
import com.altatix.ai.provider.cli.CliGate
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Chat models that drive an ACP agent through its command line, one agent per provider
 * as listed in [AcpAgents.chat].
 */
class AcpChatModels(
    override val settings: AiSettings,
    usage: UsageRecorder,
    private val workDir: Path,
    private val env: Map<String, String> = System.getenv(),
) : ProviderClient {

    /**
     * Construction throws AI_PROVIDER_UNKNOWN when the provider has no entry in AcpAgents.chat, so
     * every instance holds a spec.
     */
    private val spec: AcpAgentSpec =
        AcpAgents.chat[settings.provider]
            ?: throw AiFailure(
                "AI_PROVIDER_UNKNOWN",
                "${settings.provider} is not an agent this app can ask.",
            )
    /**
     * Appended to both the sign-in failure and the shared CLI failure mapping below.
     */
    private val signIn = "Run `${spec.signInCommand}` in a terminal once to sign in."
    private val meter =
        Meter(usage, "${settings.provider}/", settings.provider, classify = { failure -> meterFailure(failure) })
    private val gate = CliGate.of(settings.provider)

    override fun status(): AiStatus =
        AiStatus(
            available = settings.available,
            provider = spec.label,
            model = settings.model,
            keySource = settings.keySource,
            priced = true,
            lightModel = settings.lightModel,
        )

    /**
     * A check always uses the main model and streams nothing.
     */
    override suspend fun check(request: ChatRequest): ChatResponse =
        call("provider-check", request, null, settings.model, null)

    /**
     * Chat prefers the light model and falls back to the main model when none is set.
     */
    override suspend fun chat(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
    ): ChatResponse = call(purpose, request, turnId, settings.lightModel ?: settings.model, null)

    /**
     * Only stream forwards a real cancelled check; check and chat get the default, which never
     * cancels.
     */
    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse = call(purpose, request, turnId, settings.model, onText, cancelled)

    private suspend fun call(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        model: String,
        onText: ((String) -> Unit)?,
        cancelled: () -> Boolean = { false },
    ): ChatResponse {
        // The CLI path is read on each call rather than at construction, so a missing binary
        // surfaces as AI_OFF with the install hint.
        val path =
            settings.cliPath
                ?: throw AiFailure(
                    "AI_OFF",
                    "${spec.label} was not found on this machine. ${spec.install}",
                )
        // Whether the caller runs under Housekeeping comes from the coroutine context and is
        // passed to the gate with the block it admits.
        val housekeeping = coroutineContext[Housekeeping.Key] != null
        // The meter supplies said, which reply takes as its onText, so streamed text reaches the
        // caller by way of the meter.
        return meter.run(
            purpose,
            turnId,
            model,
            onText = onText,
            sent = PromptSize.of(request),
            thinking = null,
            admit = { block ->
                gate.run(housekeeping, block)
            },
            call = { said ->
                reply(path, request, model, cancelled, said)
            },
        )
    }

    private suspend fun reply(
        path: String,
        request: ChatRequest,
        model: String,
        cancelled: () -> Boolean,
        onText: ((String) -> Unit)?,
    ): ChatResponse {
        // Flattening yields the system text, the prompt text and any media found in the request.
        val flat = ToolTags.flatten(request)
        // The agent is given text only; attached media is refused.
        if (flat.media.isNotEmpty()) {
            throw AiFailure(
                "AI_MEDIA_UNSUPPORTED",
                "${spec.label} takes text only here. Use the Agent tab for files, or choose a provider that reads them.",
            )
        }
        // Streamed text passes through a tool-tag filter before it reaches onText.
        val filter = if (onText != null) ToolTags.Filter(onText) else null
        // The blocking exchange runs on Dispatchers.IO inside runInterruptible, so cancelling the
        // coroutine interrupts the thread. The deadline is the configured timeout plus 30 seconds,
        // in nanoseconds: a 120-second timeout becomes 150 seconds, or 150,000,000,000 ns.
        val answer =
            runInterruptible(Dispatchers.IO) {
                // The directory is created before each run; createDirectories does nothing when it
                // already exists.
                Files.createDirectories(workDir)
                AcpReply(
                    listOf(path) + spec.acpArgs,
                    workDir,
                    env,
                    settings.timeout.plusSeconds(30).toNanos(),
                    onText = { chunk -> filter?.feed(chunk) },
                ).run(
                    system = flat.system,
                    prompt = flat.prompt,
                    model = model,
                    cancelled = cancelled,
                )
            }
        // When streaming, finish is called once the exchange has ended so the filter can pass on
        // any text it still holds.
        filter?.finish()
        // Tool requests are parsed from the complete answer rather than the stream, and a blank
        // text becomes a null message text.
        val parsed = ToolTags.parse(answer.text)
        return ChatResponse.builder()
            .aiMessage(
                AiMessage.builder().text(parsed.text.ifBlank { null })
                    .toolExecutionRequests(parsed.requests).build(),
            )
            .tokenUsage(CachedTokenUsage(answer.input.toInt(), answer.output.toInt(), answer.cached))
            .finishReason(
                when {
                    // A cut-off reply reports LENGTH even when tool requests were parsed;
                    // otherwise any request gives TOOL_EXECUTION.
                    answer.cut -> FinishReason.LENGTH

                    parsed.requests.isNotEmpty() -> FinishReason.TOOL_EXECUTION

                    else -> FinishReason.STOP
                },
            )
            .modelName(answer.model ?: model).build()
    }

    // Sign-in errors reported by the agent become AI_PROVIDER_AUTH; anything else goes through the shared CLI mapping.
    private fun meterFailure(cause: Throwable): AiFailure {
        // Only a JsonRpcError flagged needsSignIn becomes AI_PROVIDER_AUTH.
        return if (cause is JsonRpcError && cause.needsSignIn)
            AiFailure("AI_PROVIDER_AUTH", "${spec.label} is not signed in. $signIn")
        else CliFailure.of(spec.label, signIn, cause)
    }
}
