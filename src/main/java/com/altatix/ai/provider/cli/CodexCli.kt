package com.altatix.ai.provider.cli

import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ToolTags
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Drives the Codex CLI non-interactively with `codex exec --json`, reading its JSONL events.
 */
object CodexCli : Cli(
    label = "Codex",
    install = "Install the Codex CLI (npm install -g @openai/codex) and sign in once by running `codex login`.",
    signIn = "Run `codex login` in a terminal once and sign in.",
) {

    /** Codex runs in a read-only sandbox, which lets it read the folder it runs in. */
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
        // The read-only sandbox is passed on every run. The git check is skipped so the folder
        // need not be a repository.
        addAll(listOf(path, "exec", "--json", "--skip-git-repo-check", "--sandbox", "read-only"))
        // Blank or "default" leaves the model to the CLI's own choice.
        if (model.isNotBlank() && model != "default") addAll(listOf("-m", model))
        // No --config is passed when effort gives null. Otherwise the value is quoted inside the
        // setting, e.g. model_reasoning_effort="high".
        effort(thinking)?.let { addAll(listOf("--config", "model_reasoning_effort=\"$it\"")) }
        // "-" makes the CLI read the prompt from stdin.
        add("-")
    }

    /** The system text and the conversation reach Codex together on stdin. */
    override fun stdin(flat: ToolTags.Flat): String = buildString {
        // A blank system text drops the instructions block instead of sending an empty one.
        if (flat.system.isNotBlank()) append("<instructions>\n").append(flat.system.trim()).append("\n</instructions>\n\n")
        // Only leading space is trimmed from the conversation; its end is kept as it came.
        append("<conversation>\n").append(flat.prompt.trimStart()).append("\n</conversation>\n\n")
        append("Write the assistant's next reply to the conversation above. Change no files.")
    }

    override fun reader(onText: (String) -> Unit, onRead: (FolderRead) -> Unit): CliReader =
        object : CliReader(onText) {
            // Holds the agent text since the last command, so text() gives only what came after
            // the last read.
            private val streamed = StringBuilder()

            /** How much of each agent message has been passed on, by item id. */
            private val shown = HashMap<String, Int>()
            // Ids of commands already reported. The same command arrives as started and completed
            // items but is passed on once.
            private val commands = HashSet<String>()

            override fun read(node: JsonNode) {
                // A missing type reads as "", and any event type not listed is ignored.
                when (node.path("type").asString("")) {
                    "item.started", "item.updated", "item.completed" -> item(node.path("item"))
                    "turn.completed" -> {
                        // A missing usage field counts as 0.
                        finished = true
                        val usage = node.path("usage")
                        input = usage.path("input_tokens").asLong(0)
                        cached = usage.path("cached_input_tokens").asLong(0)
                        output = usage.path("output_tokens").asLong(0)
                    }
                    "turn.failed" -> {
                        finished = true
                        // A failed turn also counts as finished; text() then gives null unless
                        // some text was streamed.
                        error = node.path("error").path("message").asString(null) ?: "the turn failed"
                    }
                    "error" -> error = node.path("message").asString(null) ?: "error"
                }
            }

            private fun item(item: JsonNode) {
                val id = item.path("id").asString("")
                when (item.path("type").asString("")) {
                    "agent_message" -> {
                        // Updates repeat the message so far; only what is new is passed on.
                        val text = item.path("text").asString("")
                        // E.g. updates "Hel" then "Hello" for one id pass on "Hel" and then "lo",
                        // leaving 5 in shown.
                        val from = shown[id] ?: 0
                        // A text no longer than what was already shown passes nothing on.
                        if (text.length > from) {
                            val delta = text.substring(from)
                            shown[id] = text.length
                            streamed.append(delta)
                            onText(delta)
                        }
                    }
                    "command_execution" -> if (commands.add(id)) {
                        // What was said before a read is never the final answer.
                        onRead(FolderRead(FolderRead.SAID, streamed.toString().trim()))
                        streamed.setLength(0)
                        item.path("command").asString(null)?.takeIf { it.isNotBlank() }
                            ?.let { onRead(FolderRead(FolderRead.COMMAND, it)) }
                    }
                }
            }

            /** The text after the last read; `null` if nothing came and the turn did not finish cleanly. */
            override fun text(): String? {
                val assembled = streamed.toString()
                // An empty reply counts as an answer only when the turn finished with no error. An
                // "error" event does not set finished, so an error alone also gives null.
                return if (assembled.isEmpty() && (!finished || error != null)) null else assembled
            }
        }
}
