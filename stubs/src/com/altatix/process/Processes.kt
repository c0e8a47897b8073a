// Stand-in for the app's process module (com.altatix.process), which is not in this repository:
// child processes on ProcessBuilder, with the members this library calls.
package com.altatix.process

import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** What to start: the argv, where, and how its environment differs from ours. */
data class ProcessSpec(
    val command: List<String>,
    val workDir: Path? = null,
    /** Set over the inherited environment. */
    val env: Map<String, String> = emptyMap(),
    /** Inherited variables removed by name. */
    val shedEnv: Set<String> = emptySet(),
    /** Inherited variables removed when their name starts with one of these. */
    val shedEnvPrefixes: Set<String> = emptySet(),
)

/** One line a child wrote; [error] when it came on stderr. */
data class ProcessLine(val text: String, val error: Boolean)

/** A finished run: its exit code and what it wrote to stdout. */
data class ProcessResult(val exitCode: Int, val output: String)

/** Why a child could not be driven. */
sealed class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The binary could not be started. */
    class NotStarted(message: String, cause: Throwable? = null) : ProcessFailure(message, cause)

    /** No line came within the timeout. */
    class Stalled(message: String) : ProcessFailure(message)

    /** The child is gone, so it cannot be written to. */
    class Gone(message: String, cause: Throwable? = null) : ProcessFailure(message, cause)
}

/** A long-lived child with its stdin open. */
interface ProcessConnection {
    val alive: Boolean

    /** Every stdout and stderr line, as it arrives; ends when the child closes its output. */
    val lines: Flow<ProcessLine>

    suspend fun exitCode(): Int

    suspend fun send(text: String)

    /** Closes stdin, waits up to [wait] for the child to exit, then kills it. */
    suspend fun finish(wait: Duration)
}

interface Processes {
    /** Runs [spec] to exit, or kills it after [timeout]. */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult

    /**
     * Writes [stdin] and closes it, hands every line to [onLine] as it arrives, and returns the
     * exit code. Throws [ProcessFailure.Stalled] when no line comes for [timeout].
     */
    suspend fun stream(spec: ProcessSpec, timeout: Duration, stdin: String, onLine: (ProcessLine) -> Unit): Int

    /** Starts a child that stays up; its reader lives in [hostScope]. */
    suspend fun connect(spec: ProcessSpec, hostScope: CoroutineScope): ProcessConnection
}
