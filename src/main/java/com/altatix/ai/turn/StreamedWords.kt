package com.altatix.ai.turn

/**
 * Receives the text a model produces while the turn loop runs.
 *
 * [restart] lets a renderer drop the text it showed before; by default it does nothing.
 */
interface StreamedWords {
    /**
     * Called with each piece of text as the model produces it, during the turn loop.
     */
    fun add(text: String)

    /** Starts over; does nothing unless a renderer overrides it. */
    fun restart() {}

    fun close()
}
