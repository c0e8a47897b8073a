package com.altatix.ai.provider.cli

import com.altatix.ai.AiFailure
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessConnection
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.json.JsonMapper

/**
 * Runs a coding-agent CLI as a long-lived child process that speaks
 * newline-delimited JSON, delegating process mechanics — spawning, draining, and
 * termination — to [processes]. Stdout lines are handed to [onLine]; when the
 * process ends, [onExit] receives its exit code and kept stderr. A process that
 * cannot be started becomes [AiFailure] `AGENT_CLI_NOT_FOUND`; writing to one
 * that has gone becomes `AGENT_GONE`.
 */
internal class StdioProcess(
    command: List<String>,
    workDir: Path,
    env: Map<String, String>,
    private val onLine: (String) -> Unit,
    private val onExit: (exitCode: Int, stderr: String) -> Unit,
    processes: Processes = LocalProcesses(),
) : AutoCloseable {

    /**
     * SupervisorJob keeps a failing reader from cancelling the scope the connection was hosted in.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * runBlocking makes construction wait for the spawn, so a missing binary fails here instead of
     * on first send.
     */
    private val connection: ProcessConnection = try {
        runBlocking {
            processes.connect(
                ProcessSpec(
                    command = command,
                    workDir = workDir,
                    env = env,
                    shedEnv = NESTED,
                    shedEnvPrefixes = NESTED_PREFIXES,
                ),
                hostScope = scope,
            )
        }
    } catch (notStarted: ProcessFailure.NotStarted) {
        throw AiFailure(
            code = "AGENT_CLI_NOT_FOUND",
            message = "${Path.of(command.first()).fileName} could not be started." +
                " Check that it is installed.",
        )
    }

    /** True while the agent is still running. */
    val alive: Boolean
        get() = connection.alive

    init {
        scope.launch {
            val stderr = StringBuilder()
            var failure: Throwable? = null
            try {
                connection.lines.collect { line ->
                    when {
                        line.error ->
                            if (stderr.length < STDERR_KEPT) stderr.append(line.text).append('\n')
                        line.text.isBlank() -> Unit
                        else -> runCatching { onLine(line.text) }.onFailure {
                            System.err.println("Agent output not understood: ${it.message?.take(200)}")
                        }
                    }
                }
            } catch (t: Throwable) {
                // Held until onExit has run, then rethrown, so a failed read still reports the
                // exit code.
                failure = t
            }
            // Wait a bounded time for the exit code, even when cancelled; -1 if it never comes.
            val code = withContext(NonCancellable) {
                // Without NonCancellable the timeout would be cancelled along with the scope on
                // close, so onExit would never run; the timeout keeps a hung child from blocking
                // the reader forever.
                withTimeoutOrNull(EXIT_WAIT) { connection.exitCode() }
            } ?: -1
            // Runs exactly once per process, after all output is read, so stderr is complete; a
            // throwing callback must not hide the collection failure rethrown below.
            runCatching { onExit(code, stderr.toString()) }
            failure?.let { throw it }
        }
    }

    fun send(message: Any) {
        val line = WIRE.writeValueAsString(message)
        try {
            // The newline terminates the message; without it the agent would not see a complete
            // line.
            runBlocking { connection.send("$line\n") }
        } catch (gone: ProcessFailure.Gone) {
            val cause = gone.cause?.message ?: "its input closed"
            throw AiFailure(
                code = "AGENT_GONE",
                message = "The agent stopped running ($cause). Send the message again to restart it.",
            )
        }
    }

    override fun close() {
        runBlocking { connection.finish(CLOSE_WAIT) }
    }

    companion object {
        private const val STDERR_KEPT = 16_000
        private val CLOSE_WAIT = 2.seconds
        private val EXIT_WAIT = 5.seconds

        /** Serializes outgoing messages. */
        val WIRE: JsonMapper = JsonMapper.builder().build()

        /** Variables that mark a nested agent run; kept out of the child's environment. */
        private val NESTED = setOf("CLAUDECODE", "CLAUDE_EFFORT", "CLAUDE_PID", "AI_AGENT")
        private val NESTED_PREFIXES = setOf("CLAUDE_CODE_")
    }
}
