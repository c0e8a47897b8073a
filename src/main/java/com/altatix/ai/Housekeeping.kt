package com.altatix.ai

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks a coroutine as the folder's own book-keeping rather than part of anyone's question.
 */
internal class Housekeeping : AbstractCoroutineContextElement(Housekeeping) {
    /**
     * Being present in the context is the whole mark; the element carries no state.
     */
    companion object Key : CoroutineContext.Key<Housekeeping>
}
