/*
 * Adapts a command-line chat tool to the ProviderClient interface. check, chat and stream all
 * reach call, which confirms a CLI path and readiness. call then lets the Meter run one attempt,
 * with admission decided by the provider's CliGate. attempt flattens the request into text with
 * tool tags and may write the system prompt to a temporary file. It runs the process and feeds
 * each JSON output line to the CLI's reader, then builds a ChatResponse from the reader's text,
 * counts and flags after parsing tool tags back out. Coroutine context elements (Housekeeping,
 * FolderReads, StreamRestart) change behaviour without extra parameters.
 */
package com.altatix.ai.provider.cli

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.ai.AiStatus
import com.altatix.ai.CachedTokenUsage
import com.altatix.ai.FolderRead
import com.altatix.ai.FolderReads
import com.altatix.ai.Housekeeping
import com.altatix.ai.Json
import com.altatix.ai.ProviderClient
import com.altatix.ai.provider.Meter
import com.altatix.ai.provider.StreamRestart
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

// Chat through a locally installed AI CLI: each call runs the CLI once as its own process.
// Tool calls travel as tags inside the text.
internal class CliModels(
    override val settings: AiSettings,
    usage: UsageRecorder,
    private val workDir: Path,
    private val env: Map<String, String> = System.getenv(),
) : ProviderClient {

    private val cli = Cli.of(settings.provider)
    /**
     * The Meter classifies failures with the CLI's own failure mapping.
     */
    private val meter = Meter(usage, "${settings.provider}/", settings.provider, classify = cli::failure)
    /**
     * The stall limit that the process runner enforces comes from the CLI, derived from the
     * configured timeout.
     */
    private val process = CliProcess(cli.stall(settings.timeout))
    private val gate = CliGate.of(settings.provider)

    override fun status() = AiStatus(
        settings.available, cli.label, settings.model, settings.keySource,
        priced = true, lightModel = settings.lightModel,
    )

    /**
     * A provider check has no turn, always uses the main model and can never be cancelled.
     */
    override suspend fun check(request: ChatRequest): ChatResponse = call(
        "provider-check", request, turnId = null,
        model = settings.model, thinking = settings.thinking, cancelled = { false },
    )

    override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse {
        settings.lightModel?.let {
            // The light model is tried first with low thinking; a failure other than a rejected key
            // or AI being off falls through to the main model with the configured thinking.
            try {
                return call(purpose, request, turnId, it, "low", { false }, null)
            } catch (e: AiFailure) {
                if (e.code == "AI_PROVIDER_AUTH" || e.code == "AI_OFF") throw e
            }
        }
        return call(purpose, request, turnId, settings.model, settings.thinking, { false }, null)
    }

    override suspend fun stream(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse = call(purpose, request, turnId, settings.model, settings.thinking, cancelled, onText)

    private suspend fun call(
        purpose: String,
        request: ChatRequest,
        turnId: String?,
        model: String,
        thinking: String,
        cancelled: () -> Boolean,
        onText: ((String) -> Unit)? = null,
    ): ChatResponse {
        // A missing CLI path means AI is off. notReady returns a message when the CLI cannot be
        // used yet, and that message becomes an auth failure.
        val path = settings.cliPath
            ?: throw AiFailure("AI_OFF", "${cli.label} was not found on this machine. ${cli.install}")
        runInterruptible(Dispatchers.IO) { cli.notReady(env) }
            ?.let { throw AiFailure("AI_PROVIDER_AUTH", it) }
        // Only the presence of a Housekeeping element matters; the gate uses this flag when
        // admitting the call.
        val housekeeping = currentCoroutineContext()[Housekeeping.Key] != null
        val size = PromptSize.of(request)

        // attempt receives the meter's "said" callback in place of onText, so streamed text passes
        // through the meter first.
        return meter.run(purpose, turnId, model, onText = onText, sent = size, thinking = thinking, admit = {
            gate.run(housekeeping, it)
        }) { said ->
            attempt(path, request, model, thinking, cancelled, said)
        }
    }

    private suspend fun attempt(
        path: String, request: ChatRequest, model: String, thinking: String,
        cancelled: () -> Boolean, onText: ((String) -> Unit)?,
    ): ChatResponse {
        // An attached folder is only used when the settings allow reading it.
        val folder = currentCoroutineContext()[FolderReads.Key]
            ?.takeIf { settings.readsFolder }
        // Media is checked after flattening, so a request with attachments fails before any
        // process starts.
        val flat = ToolTags.flatten(request, folder != null)
        if (flat.media.isNotEmpty()) {
            throw AiFailure("AI_MEDIA_UNSUPPORTED",
                "This CLI chat integration accepts extracted text only. Use agent chat for file attachments, or choose a model provider that supports this media.")
        }
        // When onText is null there is no filter, and streamed chunks are dropped.
        var filter = onText?.let { ToolTags.Filter(it) }
        // A new "said" read starts the streamed text over: signal the restart hook
        // and swap in a fresh filter.
        val onRestart = currentCoroutineContext()[StreamRestart.Key]?.restart
        val reader = cli.reader({ filter?.feed(it) }) { read ->
            if (read.kind == FolderRead.SAID) { if (read.text.isNotEmpty()) onRestart?.invoke(); filter = onText?.let { ToolTags.Filter(it) } }
            // Empty reads are not passed on to the folder listener.
            if (read.text.isNotEmpty()) folder?.onRead?.invoke(read)
        }
        var promptFile: Path? = null
        if (cli.systemFromFile) {
            // A UUID in the file name keeps concurrent calls sharing workDir from overwriting each
            // other's prompt.
            promptFile = runInterruptible(Dispatchers.IO) {
                Files.createDirectories(workDir).resolve("system-${UUID.randomUUID()}.md").also {
                    val systemText = cli.systemText(flat.system, folder != null)
                    Files.writeString(it, systemText.ifBlank { "You are a helpful assistant." })
                }
            }
        }
        // The prompt file is deleted even when the call fails or is cancelled.
        val result = try {
            // Output lines that are not valid JSON are silently skipped, not failed.
            process.run(
                command = cli.command(path, model, thinking, flat.system, folder?.root ?: workDir, promptFile, folder != null),
                stdin = cli.stdin(flat),
                workDir = folder?.root ?: workDir,
                cancelled = cancelled,
                env = cli.environment(promptFile),
                onLine = { line -> runCatching { Json.mapper.readTree(line) }.getOrNull()?.let(reader::read) },
            )
        } finally {
            promptFile?.let {
                // NonCancellable lets the cleanup finish even while the coroutine is being
                // cancelled.
                withContext(NonCancellable) {
                    runInterruptible(Dispatchers.IO) { runCatching { Files.deleteIfExists(it) } }
                }
            }
        }
        // finish flushes any text the filter was still holding back.
        filter?.finish()
        reader.error?.let { throw RuntimeException(it) }
        // A non-zero exit counts as a failure only if the reader never saw the end. For example,
        // exit 1 with a finished reader still returns the text, while exit 1 unfinished throws.
        val died = result.exitCode != 0 && !reader.finished
        // A null reader text throws even on exit 0, and stderr in the message is capped at 2000
        // characters.
        val raw = reader.text()?.takeIf { !died }
            ?: throw RuntimeException("exit ${result.exitCode}: ${result.stderr.take(2000)}")
        val parsed = ToolTags.parse(raw)
        // Blank parsed text is sent as a null message text, and input and output counts are
        // narrowed to Int.
        return ChatResponse.builder()
            .aiMessage(
                AiMessage.builder()
                    .text(parsed.text.ifBlank { null })
                    .toolExecutionRequests(parsed.requests)
                    .build(),
            )
            .tokenUsage(CachedTokenUsage(reader.input.toInt(), reader.output.toInt(), reader.cached))
            .finishReason(
                when {
                    // A cut-off reply reports LENGTH even when tool requests were parsed.
                    reader.cut -> FinishReason.LENGTH
                    parsed.requests.isNotEmpty() -> FinishReason.TOOL_EXECUTION
                    else -> FinishReason.STOP
                },
            )
            .modelName(reader.model ?: model)
            .build()
    }
}
