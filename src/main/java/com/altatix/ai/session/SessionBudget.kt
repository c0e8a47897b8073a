package com.altatix.ai.session

/**
 * The limits of one run: tool calls ([actions]), model round-trips ([rounds]), the run's clock
 * ([millis]) and each tool's ([toolMillis]), how many tool results stay whole ([wholeResults]),
 * and how much may be read ([readChars], [readsPerStep]).
 */
data class SessionBudget(
    val actions: Int,
    val rounds: Int,
    val millis: Long,
    val toolMillis: Long = 60_000L,
    val wholeResults: Int = 8,
    val readChars: Int = Int.MAX_VALUE,
    val readsPerStep: Int = Int.MAX_VALUE,
)
