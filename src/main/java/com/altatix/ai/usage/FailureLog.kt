package com.altatix.ai.usage

// Turns a throwable into a log line that keeps its cause chain, up to CAUSES deep.
object FailureLog {

    // Longest text returned as is; beyond it only the head and tail are kept.
    private const val GUARD = 32_000
    /**
     * Caps how many throwables of the chain are written, the error itself included.
     */
    private const val CAUSES = 8

    fun of(error: Throwable, redact: (String) -> String = { it }): String {
        // Follow the causes, stopping at a cause that points to itself.
        // Each cause appears as "Class: message", with the message redacted.
        // .take(CAUSES) also bounds a longer cyclic chain.
        val chain = generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }
            .take(CAUSES)
        // A throwable with no message still shows its class, with trailing ": " trimmed.
        val text = chain.joinToString("\ncaused by ") { e ->
            "${e::class.simpleName ?: "Exception"}: ${redact(e.message ?: "")}".trimEnd()
        }
        // For a 40,000-character text this keeps 16,000 from each end and reports 8,000 dropped.
        return if (text.length <= GUARD) text
        else text.take(GUARD / 2) +
            "\n… ${text.length - GUARD} characters not kept here …\n" +
            text.takeLast(GUARD / 2)
    }
}
