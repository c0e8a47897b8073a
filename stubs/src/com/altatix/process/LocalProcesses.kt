// Stand-in for the app's process module (com.altatix.process): Processes on java.lang.ProcessBuilder.
package com.altatix.process

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class LocalProcesses : Processes {

    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val process = start(spec)
        process.outputStream.close()
        val err = thread(isDaemon = true) { process.errorStream.readAllBytes() }
        return try {
            withTimeout(timeout) {
                val output = runInterruptible(Dispatchers.IO) { process.inputStream.readAllBytes().decodeToString() }
                ProcessResult(runInterruptible(Dispatchers.IO) { process.waitFor() }, output)
            }
        } finally {
            process.destroyForcibly()
            err.join(100)
        }
    }

    override suspend fun stream(
        spec: ProcessSpec,
        timeout: Duration,
        stdin: String,
        onLine: (ProcessLine) -> Unit,
    ): Int {
        val process = start(spec)
        val lines = pump(process)
        try {
            thread(isDaemon = true) {
                runCatching { process.outputStream.bufferedWriter().use { it.write(stdin) } }
            }
            while (true) {
                val next = try {
                    withTimeout(timeout) { lines.receiveCatching() }
                } catch (stalled: TimeoutCancellationException) {
                    throw ProcessFailure.Stalled("No output for $timeout")
                }
                onLine(next.getOrNull() ?: break)
            }
            return runInterruptible(Dispatchers.IO) { process.waitFor() }
        } finally {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

    override suspend fun connect(spec: ProcessSpec, hostScope: CoroutineScope): ProcessConnection {
        val process = start(spec)
        val lines = pump(process)
        val input = process.outputStream
        return object : ProcessConnection {
            override val alive: Boolean get() = process.isAlive

            override val lines: Flow<ProcessLine> = lines.consumeAsFlow()

            override suspend fun exitCode(): Int = runInterruptible(Dispatchers.IO) { process.waitFor() }

            override suspend fun send(text: String) = withContext(Dispatchers.IO) {
                try {
                    synchronized(input) {
                        input.write(text.toByteArray())
                        input.flush()
                    }
                } catch (closed: IOException) {
                    throw ProcessFailure.Gone("The process has exited", closed)
                }
            }

            override suspend fun finish(wait: Duration) = withContext(Dispatchers.IO) {
                runCatching { input.close() }
                if (!process.waitFor(wait.inWholeMilliseconds, TimeUnit.MILLISECONDS)) process.destroyForcibly()
                Unit
            }
        }
    }

    private fun start(spec: ProcessSpec): Process {
        val builder = ProcessBuilder(spec.command)
        spec.workDir?.let { builder.directory(it.toFile()) }
        val env = builder.environment()
        env.keys.removeIf { name -> name in spec.shedEnv || spec.shedEnvPrefixes.any { name.startsWith(it) } }
        env.putAll(spec.env)
        return try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessFailure.NotStarted("${spec.command.firstOrNull()} could not be started", e)
        }
    }

    /** Reads stdout and stderr on their own threads into one channel, closed when both end. */
    private fun pump(process: Process): Channel<ProcessLine> {
        val lines = Channel<ProcessLine>(Channel.UNLIMITED)
        val open = java.util.concurrent.atomic.AtomicInteger(2)
        fun read(stream: InputStream, error: Boolean) = thread(isDaemon = true) {
            runCatching { stream.bufferedReader().forEachLine { lines.trySend(ProcessLine(it, error)) } }
            if (open.decrementAndGet() == 0) lines.close()
        }
        read(process.inputStream, false)
        read(process.errorStream, true)
        return lines
    }
}
