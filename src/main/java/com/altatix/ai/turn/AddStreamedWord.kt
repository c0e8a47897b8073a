/*
 * Function object that hands each streamed word to its receiver's add.
 */
package com.altatix.ai.turn

internal class AddStreamedWord(
    private val receiver: StreamedWords,
) : (String) -> Unit {
    override fun invoke(word: String): Unit =
        receiver.add(word)
}
