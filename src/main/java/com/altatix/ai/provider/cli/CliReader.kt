package com.altatix.ai.provider.cli

import tools.jackson.databind.JsonNode

/**
 * Turns one of the providers' structured output streams into a terminal response.
 *
 * Each provider's stream has its own shape, so each gets its own reader rather than one
 * class with branches for which provider this is.
 *
 * @param onText receives the response text as it is read.
 */
abstract class CliReader(
    protected val onText: (String) -> Unit,
) {
    /** Reads one complete line of the stream. */
    abstract fun read(node: JsonNode)

    /** The response. Null when the stream named no final result. */
    abstract fun text(): String?

    var model: String? = null
    /**
     * Token counts start at zero, so a stream that never reports usage reads as zero rather than
     * null.
     */
    var input: Long = 0
    var output: Long = 0
    /**
     * Counted separately from input, as the provider reports it.
     */
    var cached: Long = 0

    /** The provider reported that it had to cut a long answer short. */
    var cut = false

    /** A line-level error the provider reported in-stream, independently of its exit code. */
    var error: String? = null

    /** The stream named a terminal turn or result. */
    var finished = false
}
