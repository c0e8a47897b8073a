/*
 * Runs the Gemini CLI headlessly as a chat backend and turns its stream-json events into reply
 * text, token counts, a model name and an error. command and environment build the process, with
 * the system prompt passed as a file path through GEMINI_SYSTEM_MD. stdin wraps the flattened
 * conversation in tags. Each parsed event goes to the reader, which streams assistant text through
 * onText and records state that text() reads at the end. notReady checks the stored Gemini
 * credentials against the CLI's selected auth type.
 */
package com.altatix.ai.provider.cli

import com.altatix.ai.FolderRead
import com.altatix.ai.Json
import com.altatix.ai.provider.ToolTags
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Drives the Gemini CLI as a headless, tool-less chat backend, parsing its `stream-json` event stream.
 */
object GeminiCli : Cli(
    "Gemini CLI",
    "Install the Gemini CLI (npm install -g @google/gemini-cli) and sign in once by running `gemini`.",
    "Run `gemini` in a terminal once and sign in with Google (or set GEMINI_API_KEY).",
) {
    /**
     * The system prompt reaches the CLI only through the file named in GEMINI_SYSTEM_MD, and
     * command never puts `system` on the command line.
     */
    override val systemFromFile = true

    override fun command(
        path: String, model: String, thinking: String, system: String,
        workDir: Path, systemFile: Path?, reads: Boolean,
    ): List<String> = buildList {
        // The fixed -p instruction refers to the conversation that stdin sends, and stream-json
        // produces the events that the reader parses.
        addAll(listOf(path, "-p", "Write the assistant's next reply to the conversation above.", "-o", "stream-json"))
        // These flags match the tool-less design by enabling no extensions and no MCP servers.
        addAll(listOf("--approval-mode", "plan", "-e", "none", "--allowed-mcp-server-names", "none", "--skip-trust"))
        // A blank or "default" model leaves out -m, and the reader then learns the real model from
        // the init or result event.
        if (model.isNotBlank() && model != "default") addAll(listOf("-m", model))
    }

    override fun environment(systemFile: Path?): Map<String, String> = buildMap {
        if (systemFile != null) put("GEMINI_SYSTEM_MD", systemFile.toString())
        put("NO_BROWSER", "true")
    }

    /** Checks the credential matching the `selectedType` in the CLI's settings; unknown types are assumed ready. */
    override fun notReady(env: Map<String, String>): String? {
        // GEMINI_CLI_HOME wins over HOME, which wins over the JVM's user.home.
        val home = Path.of(env["GEMINI_CLI_HOME"] ?: env["HOME"] ?: System.getProperty("user.home"))
            .resolve(".gemini")
        // A missing or unparsable settings file, or a missing key, yields "" and falls into the
        // inference branch below.
        val selected = runCatching {
            Json.mapper.readTree(Files.readString(home.resolve("settings.json")))
                .path("security").path("auth").path("selectedType").asString("")
        }.getOrDefault("")
        val signedIn = Files.isRegularFile(home.resolve("oauth_creds.json"))
        val key = listOf("GEMINI_API_KEY", "GOOGLE_API_KEY").any { !env[it].isNullOrBlank() }

        // For example, "gemini-api-key" with only oauth_creds.json present is not ready, because
        // each known type checks only its own credential.
        val ready = when (selected) {
            "oauth-personal" -> signedIn
            "gemini-api-key" -> key
            // No selection yet: infer from any available credential.
            "" -> signedIn || key || !env["GOOGLE_GENAI_USE_VERTEXAI"].isNullOrBlank()
            else -> true
        }
        return if (ready) null else "$label is not signed in. $signIn"
    }

    override fun stdin(flat: ToolTags.Flat): String =
        "<conversation>\n" + flat.prompt.trimStart() + "\n</conversation>\n"

    override fun reader(onText: (String) -> Unit, onRead: (FolderRead) -> Unit): CliReader =
        object : CliReader(onText) {
            private val streamed = StringBuilder()

            override fun read(node: JsonNode) {
                // Event types not listed here are ignored.
                when (node.path("type").asString("")) {
                    "init" -> node.path("model").asString(null)?.takeIf { it.isNotBlank() }?.let { model = it }
                    "message" -> if (node.path("role").asString("") == "assistant") {
                        val text = node.path("content").asString("")
                        if (text.isNotEmpty()) {
                            streamed.append(text)
                            onText(text)
                        }
                    }
                    "error" -> if (node.path("severity").asString("error") == "error") {
                        // Only severity "error", or no severity at all, records an error, and a
                        // later error overwrites an earlier one.
                        error = node.path("message").asString(null) ?: "error"
                    }
                    "result" -> {
                        finished = true
                        val stats = node.path("stats")
                        // Missing stats give counts of 0.
                        input = stats.path("input_tokens").asLong(0)
                        output = stats.path("output_tokens").asLong(0)
                        // The first model in stats is used only when init supplied none.
                        stats.path("models").propertyNames().firstOrNull()?.let { if (model == null) model = it }
                        // A failed status adds a generic error but keeps any more specific one
                        // already recorded.
                        if (node.path("status").asString("success") != "success" && error == null) {
                            error = "the turn failed"
                        }
                    }
                }
            }

            /** The streamed text; `null` if nothing was streamed and the turn did not finish cleanly. */
            override fun text(): String? {
                val assembled = streamed.toString()
                // A clean finish with no text gives "", while no text after an error or an
                // unfinished run gives null; any streamed text is returned even with an error.
                return if (assembled.isEmpty() && (!finished || error != null)) null else assembled
            }
        }
}
