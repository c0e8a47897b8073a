package com.altatix.ai.provider.cli

import com.altatix.ai.AiFailure
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope

/**
 * The subprocess layer of the CLI providers: launches the CLI, feeds the prompt on stdin, and
 * streams its stdout line by line.
 *
 * The stop button is watched by hand: cancellation is polled and turned into a job
 * cancellation of the running stream.
 */
class CliProcess(
    /**
     * How long the process may go without producing output before it is treated as
     * hung. Passed on as the stream's timeout.
     */
    private val stall: Duration,

    /** Starts and streams the provider process. */
    private val processes: Processes = LocalProcesses(),
) {
    /** The outcome of one run. */
    class Result(
        /** The provider's exit code. */
        val exitCode: Int,

        /** What the provider wrote to stderr, kept for error reporting. */
        val stderr: String,
    )

    /**
     * Runs [command], sending the prompt to its stdin.
     *
     * Stdout is streamed rather than buffered: each line is handed to [onLine] the moment it
     * arrives. Stderr lines are collected, up to [STDERR_KEPT] characters, into [Result.stderr].
     *
     * @param command the full argv
     * @param stdin the prompt text fed to the provider on stdin
     * @param workDir the directory to run in
     * @param cancelled polled while waiting, so a stop can interrupt the run
     * @param env merged over the inherited environment
     * @param onLine invoked once per stdout line, as it arrives
     * @throws AiFailure `AI_CLI_NOT_FOUND` when the binary cannot be started, `AI_STOPPED`
     *   on cancellation, `AI_TIMEOUT` when the provider stops responding
     */
    suspend fun run(
        command: List<String>,
        stdin: String,
        workDir: Path,
        cancelled: () -> Boolean,
        env: Map<String, String> = emptyMap(),
        onLine: (String) -> Unit,
    ): Result = supervisorScope {
        // Checked before anything starts, so a stop pressed early never creates the directory or
        // launches the process.
        if (cancelled()) throw AiFailure("AI_STOPPED", "Stopped.")

        // Directory creation is blocking I/O, so it runs on the IO dispatcher and stays
        // interruptible if the run is cancelled.
        runInterruptible(Dispatchers.IO) { Files.createDirectories(workDir) }

        val spec = ProcessSpec(command, workDir = workDir, env = env, shedEnv = NESTED, shedEnvPrefixes = NESTED_PREFIXES)
        val diagnostics = StringBuilder()
        // Duration carries seconds plus a nanosecond part, so both are added; 1.5 s becomes 1 s +
        // 500,000,000 ns, keeping sub-second precision.
        val timeout = stall.seconds.toDuration(DurationUnit.SECONDS) + stall.nano.toDuration(DurationUnit.NANOSECONDS)

        val run = async {
            processes.stream(spec, timeout = timeout, stdin = stdin) { line ->
                if (line.error) {
                    // The limit is checked before appending, so the kept text can run past
                    // STDERR_KEPT by up to one line.
                    if (diagnostics.length < STDERR_KEPT) diagnostics.append(line.text).append('\n')
                } else {
                    onLine(line.text)
                }
            }
        }

        // The stream's own timeout does not react to the UI's stop button, so cancellation is
        // polled by hand and turned into a job cancellation of the running stream.
        val watchStop = launch(Dispatchers.Default) {
            // A stop is noticed at most one POLL interval after the flag turns true.
            while (!cancelled()) delay(POLL)
            // Cancelling the stream job makes await throw CancellationException, which the handler
            // below turns into AI_STOPPED.
            run.cancel()
        }

        try {
            val code = run.await()
            Result(code, diagnostics.toString())
        } catch (failure: CancellationException) {
            // A cancellation is reported as a stop only when the stop flag is set; any other
            // cancellation, such as the caller's scope ending, is rethrown unchanged.
            if (cancelled()) throw AiFailure("AI_STOPPED", "Stopped.")
            throw failure
        } catch (failure: ProcessFailure.Stalled) {
            throw AiFailure(
                "AI_TIMEOUT",
                "${Path.of(command.first()).fileName} stopped responding for ${stall.seconds} s. Try again.",
                retryable = true,
            )
        } catch (failure: ProcessFailure.NotStarted) {
            throw AiFailure(
                "AI_CLI_NOT_FOUND",
                "${command.first()} could not be started. Check that it is installed, or pick another provider in Settings.",
            )
        } finally {
            // The watcher loops until a stop is seen, so it must be cancelled on every exit or
            // supervisorScope would wait for it forever.
            watchStop.cancel()
        }
    }

    private companion object {
        val POLL = 200.toDuration(DurationUnit.MILLISECONDS)

        /** Stderr is kept for an error message, not the whole transcript. */
        const val STDERR_KEPT = 16_000

        /**
         * Variables of an enclosing agent session, kept out of the provider's environment
         * — see [ProcessSpec.shedEnv].
         */
        val NESTED = setOf("CLAUDECODE", "CLAUDE_EFFORT", "CLAUDE_PID", "AI_AGENT")
        /**
         * Any variable whose name starts with one of these prefixes is also kept out.
         */
        val NESTED_PREFIXES = setOf("CLAUDE_CODE_")
    }
}
