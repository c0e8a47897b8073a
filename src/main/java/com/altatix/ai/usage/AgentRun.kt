package com.altatix.ai.usage

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AgentRun(
    val agent: String,
    val turnId: String? = null,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Counts rounds across every call made under this element, so sibling calls share one
     * sequence.
     */
    private val calls = AtomicInteger()
    /**
     * Starts at 1 and never repeats within one run, even when calls run concurrently.
     */
    internal fun nextRound(): Int = calls.incrementAndGet()
    companion object Key : CoroutineContext.Key<AgentRun>
}
