package com.altatix.ai.turn

import com.altatix.ai.session.SessionStep

// Step watcher that ignores every step it is given.
internal class NoOpStepWatcher : suspend (SessionStep) -> Unit {
    /**
     * Returns at once, so a turn run with this watcher reports no steps.
     */
    override suspend fun invoke(step: SessionStep) {}
}
