package com.altatix.ai.provider.cli

import com.altatix.ai.AiFailure
import com.altatix.ai.FolderRead
import com.altatix.ai.provider.ToolTags
import java.nio.file.Path
import java.time.Duration

/**
 * How one CLI harness is driven and how its streamed output is read.
 *
 *  - [command] builds the exact argv, and therefore exactly which built-in tools the CLI may use;
 *  - [stdin] decides what the prompt looks like once it reaches the harness;
 *  - [reader] turns that harness's stdout into a [CliReader].
 */
abstract class Cli(
    val label: String,
    val install: String,
    val signIn: String,
) {
    /** Whether this CLI may read the folder in its working directory. */
    open val readsFolder: Boolean = false

    /** Whether the system prompt is delivered as a file rather than on the command line. */
    open val systemFromFile: Boolean = false

    /** The system text actually handed to the harness. */
    open fun systemText(system: String, reads: Boolean = false): String = system

    /**
     * The reads flag decides which built-in tools appear in argv; with it off the CLI gets none
     * that touch the folder.
     */
    abstract fun command(
        path: String,
        model: String,
        thinking: String,
        system: String,
        workDir: Path,
        systemFile: Path?,
        reads: Boolean = false,
    ): List<String>

    /** What is written to the process's stdin. */
    abstract fun stdin(flat: ToolTags.Flat): String

    /**
     * The default onRead drops folder-read events for callers that do not track them.
     */
    internal abstract fun reader(
        onText: (String) -> Unit,
        onRead: (FolderRead) -> Unit = {},
    ): CliReader

    /** Extra environment variables for the CLI process. Default none. */
    open fun environment(systemFile: Path?): Map<String, String> = emptyMap()

    /** Why this CLI cannot run the turn, or `null` once it can. */
    open fun notReady(env: Map<String, String>): String? = null

    /** The stall limit for a run: the timeout plus 30 seconds. */
    open fun stall(timeout: Duration): Duration = timeout.plusSeconds(30)

    /**
     * The message and recovery hint are picked from this CLI's label and sign-in text.
     */
    fun failure(e: Throwable): AiFailure = CliFailure.of(label, signIn, e)

    companion object {
        // Provider ids are matched exactly, so a misspelt id silently runs Claude Code.
        fun of(provider: String): Cli = when (provider) {
            "gemini-cli" -> GeminiCli
            "codex-cli" -> CodexCli
            // Anything else runs under Claude Code.
            else -> ClaudeCli
        }

        /** Maps the thinking level onto an effort value, or null for none. */
        fun effort(thinking: String): String? = when (thinking) {
            "minimal", "low" -> "low"
            "medium" -> "medium"
            "high" -> "high"
            else -> null
        }
    }
}
