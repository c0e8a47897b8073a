/*
 * Zero-argument function object that calls restart on its StreamedWords receiver.
 */
package com.altatix.ai.turn

internal class RestartStreamedWords(
    private val receiver: StreamedWords,
) : () -> Unit {
    override fun invoke(): Unit =
        receiver.restart()
}
