package com.altatix.ai.provider

/** A stand-in server of stubs/bin run as a child process; [url] is the first line it prints. */
class StandInServer(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("stubs/bin/$script", *args))
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()

    val url: String = process.inputStream.bufferedReader().readLine() ?: error("$script did not start")

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
