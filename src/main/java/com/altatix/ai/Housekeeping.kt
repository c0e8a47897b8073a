package com.altatix.ai

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Marks a coroutine as the folder's own book-keeping rather than part of anyone's question.
 */
internal class Housekeeping : AbstractCoroutineContextElement(Housekeeping) {
    /**
     * Being present in the context is the whole mark; the element carries no state.
     */
    companion object Key : CoroutineContext.Key<Housekeeping>
}

/** Run [block] as the folder's own book-keeping rather than as part of anyone's question. */
internal suspend fun <T> asHousekeeping(block: suspend () -> T): T = withContext(Housekeeping()) { block() }
