package com.altatix.ai.usage

/** Where reported [ModelCall]s go. */
fun interface UsageReporter {
    fun report(call: ModelCall)

    companion object {
        // Reporter that discards every call, for when usage is not recorded.
        val NONE = UsageReporter {}
    }
}
