package com.altatix.ai.provider.cli

import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ToolTags
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Drives Claude Code non-interactively with `-p --output-format stream-json`.
 */
object ClaudeCli : Cli(
    label = "Claude Code",
    install = "Install Claude Code (claude.com/claude-code) and sign in once by running `claude`.",
    signIn = "Run `claude` in a terminal once and sign in.",
) {

    // The only built-in tools allowed when folder reads are on.
    private const val READS = "Read,Grep,Glob,Bash"

    /**
     * Claude Code supports folder reads; whether they are used is decided per run by the reads
     * flag.
     */
    override val readsFolder: Boolean = true

    override fun command(
        path: String,
        model: String,
        thinking: String,
        system: String,
        workDir: Path,
        systemFile: Path?,
        reads: Boolean,
    ): List<String> = buildList {
        add(path)
        // Partial messages are what produce the stream_event deltas the reader depends on.
        addAll(listOf("-p", "--output-format", "stream-json", "--verbose", "--include-partial-messages"))
        // `--tools ""` disables every built-in tool unless folder reads are on.
        addAll(listOf("--tools", if (reads) READS else "", "--no-session-persistence"))
        // An empty --setting-sources loads no user or project settings, so the run depends only on
        // these flags.
        addAll(
            listOf(
                "--setting-sources",
                "",
                "--strict-mcp-config",
                "--disable-slash-commands",
                "--system-prompt",
                system.ifBlank { "You are a helpful assistant." },
            ),
        )
        // Blank or "default" leaves the model to the CLI's own choice.
        if (model.isNotBlank() && model != "default") addAll(listOf("--model", model))
        // Unrecognised thinking levels add no --effort flag at all.
        effort(thinking)?.let { addAll(listOf("--effort", it)) }
    }

    /** The prompt reaches Claude Code as plain text on stdin. */
    override fun stdin(flat: ToolTags.Flat): String = flat.prompt

    override fun reader(
        onText: (String) -> Unit,
        onRead: (FolderRead) -> Unit,
    ): CliReader = object : CliReader(onText) {

        private val streamed = StringBuilder()
        private var result: String? = null

        override fun read(node: JsonNode) {
            // Text comes from the stream_event deltas; the assistant event is read only for its
            // tool_use blocks, so it is not a second copy of the same text.
            when (node.path("type").asString("")) {
                "stream_event" -> {
                    val event = node.path("event")
                    when (event.path("type").asString("")) {
                        "message_start" ->
                            model = event.path("message").path("model").asString(null) ?: model

                        "content_block_start" -> {
                            // Only a tool_use block start splits the stream; text and thinking
                            // block starts leave the buffer untouched.
                            if (event.path("content_block").path("type").asString("") == "tool_use") {
                                // A reasoning segment before a tool read is never the final answer.
                                onRead(FolderRead(FolderRead.SAID, streamed.toString().trim()))
                                // Clearing here keeps only the text after the last tool call as
                                // the candidate answer.
                                streamed.setLength(0)
                            }
                        }

                        "content_block_delta" -> {
                            // Only text deltas are chat; tool-input deltas are skipped.
                            (event.path("delta").takeIf { it.path("type").asString("") == "text_delta" })
                                ?.path("text")
                                ?.asString("")
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { delta ->
                                    streamed.append(delta)
                                    onText(delta)
                                }
                        }

                        "message_delta" -> {
                            // The turn hit the output token limit.
                            if (event.path("delta").path("stop_reason").asString("") == "max_tokens") cut = true
                        }
                    }
                }

                "assistant" -> {
                    for (block in node.path("message").path("content")) {
                        if (block.path("type").asString("") != "tool_use") continue
                        // Tool calls with unknown names or missing inputs map to null and are
                        // dropped.
                        read(block.path("name").asString(""), block.path("input"))?.let(onRead)
                    }
                }

                "result" -> {
                    // Set before the usage and error checks so a failed run still counts as
                    // finished.
                    finished = true
                    node.path("usage").let { usage ->
                        cached = usage.path("cache_read_input_tokens").asLong(0)
                        // Input counts fresh, cache-write and cache-read tokens together, so
                        // cached is a subset of input.
                        input = usage.path("input_tokens").asLong(0) +
                            usage.path("cache_creation_input_tokens").asLong(0) + cached
                        output = usage.path("output_tokens").asLong(0)
                    }
                    if (node.path("stop_reason").asString("") == "max_tokens") cut = true
                    // The result event names the model only as a key of modelUsage; it fills in
                    // when no message_start carried one.
                    node.path("modelUsage").propertyNames().firstOrNull()?.let { if (model == null) model = it }
                    val text = node.path("result").asString(null)
                    if (node.path("is_error").asBoolean(false) ||
                        node.path("subtype").asString("success") != "success"
                    ) {
                        // Claude Code can report a human usage-limit message in result.result. Do not
                        // treat that as an answer.
                        error = text?.takeIf { it.isNotBlank() } ?: node.path("subtype").asString("error")
                        // Returning here leaves result null, so text() can still return the
                        // streamed text alongside the error.
                        return
                    }
                    result = text
                }
            }
        }

        // A blank result falls back to the streamed text; when no result arrived at all, empty
        // streamed text gives null rather than an empty answer.
        override fun text(): String? = result?.takeIf(String::isNotBlank) ?: streamed.toString().takeIf {
            // The streamed text stands in when the result is missing or blank.
            result != null || it.isNotEmpty()
        }
    }

    /** Maps a Claude tool call onto a folder read. */
    internal fun read(tool: String, input: JsonNode): FolderRead? = when (tool) {
        "Read" -> input.path("file_path").asString(null)?.let { FolderRead(FolderRead.FILE, it) }
        "Grep" -> input.path("pattern").asString(null)?.let { FolderRead(FolderRead.SEARCH, it) }
        "Glob" -> input.path("pattern").asString(null)?.let { FolderRead(FolderRead.LIST, it) }
        "Bash" -> input.path("command").asString(null)?.let { FolderRead(FolderRead.COMMAND, it) }
        else -> null
    }
}
