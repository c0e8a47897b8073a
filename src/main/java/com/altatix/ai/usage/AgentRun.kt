package com.altatix.ai.usage

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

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

/**
 * Always starts a fresh run with its own counter, even under the same agent.
 */
suspend fun <T> asAgent(agent: String, turnId: String? = null, block: suspend () -> T): T =
    withContext(AgentRun(agent, turnId)) { block() }

/**
 * Reuses an outer run for the same agent so its round counter keeps counting.
 */
suspend fun <T> asAgentRun(agent: String, block: suspend () -> T): T {
    val outer = currentCoroutineContext()[AgentRun]
    return when {
        // already attributed to the right agent: keep the outer turnId and add no nesting
        outer?.agent == agent -> block()

        // first call inside a turn: join its id; outside one, start the turn here
        else -> {
            // A different agent inside a turn shares the turn's id but gets a new counter.
            val turnId = outer?.turnId ?: java.util.UUID.randomUUID().toString()
            withContext(AgentRun(agent, turnId)) { block() }
        }
    }
}
