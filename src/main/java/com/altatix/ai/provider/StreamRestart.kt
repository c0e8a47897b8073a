package com.altatix.ai.provider

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries a turn's "start the stream again" action in the coroutine context.
 */
internal class StreamRestart(val restart: () -> Unit) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the context key, so `coroutineContext[StreamRestart]` finds the element, or
     * returns null when none is set.
     */
    companion object Key : CoroutineContext.Key<StreamRestart>
}
