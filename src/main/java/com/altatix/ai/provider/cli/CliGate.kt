package com.altatix.ai.provider.cli

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A cap on how many CLI calls run at once.
 *
 * Housekeeping calls are only ever handed `limit - reserved` seats, so the remaining
 * `reserved` seats always stay free for prod calls, and the next prod call takes the next
 * seat directly off the queue.
 */
class CliGate(
    private val limit: Int = LIMIT,
    private val reserved: Int = RESERVED,
) {
    init {
        // With the defaults of 8 and 2, housekeeping runs only while fewer than 6 calls are
        // running, and prod while fewer than 8.
        require(limit >= 1 && reserved in 0 until limit) { "A gate lets at least one housekeeping call in" }
    }

    private val lock = Mutex()
    private var running = 0
    /**
     * These are prod waiters, granted in arrival order by leave().
     */
    private val waited = ArrayDeque<CompletableDeferred<Unit>>()
    /**
     * These are housekeeping waiters, granted only below limit - reserved.
     */
    private val quiet = ArrayDeque<CompletableDeferred<Unit>>()

    /**
     * A prod call takes the next seat; a housekeeping call only ever runs in a seat prod did
     * not just vacate — it waits if none is free, rather than eating one prod would have
     * used. FIFO within each queue.
     */
    suspend fun <T> run(housekeeping: Boolean, block: suspend () -> T): T {
        enter(housekeeping)
        try {
            return block()
        } finally {
            // Leaving is not cancellable — a cancelled waiter that never reaches here is what
            // the `remove` in [enter] is for.
            withContext(NonCancellable) { lock.withLock { leave() } }
        }
    }

    /** Running calls beside the sizes of both waiting queues. */
    suspend fun load(): Triple<Int, Int, Int> = lock.withLock { Triple(running, waited.size, quiet.size) }

    private suspend fun enter(housekeeping: Boolean) {
        val turn = lock.withLock {
            when {
                // A housekeeping call fits only beside the prod headroom — so prod always
                // finds a seat, whatever else is running.
                housekeeping && quiet.isEmpty() && waited.isEmpty() && running < limit - reserved -> {
                    // The count rises under the lock before returning, so two callers can never
                    // both take the last seat.
                    running++
                    return
                }

                // A prod call takes any seat; it never hops the line ahead of prod already
                // waiting for one.
                !housekeeping && waited.isEmpty() && running < limit -> {
                    running++
                    return
                }
            }
            // The waiter is queued under the same lock that leave() takes, so a seat freed right
            // after this block still finds it.
            CompletableDeferred<Unit>().also { if (housekeeping) quiet.addLast(it) else waited.addLast(it) }
        }
        try {
            turn.await()
        } catch (cancelled: CancellationException) {
            withContext(NonCancellable) {
                lock.withLock {
                    // Still queued means never granted (remove it) — already granted means the
                    // seat is ours and goes back.
                    if (!waited.remove(turn) && !quiet.remove(turn)) leave()
                }
            }
            // The cancellation is rethrown after cleanup, so the caller never runs its block
            // without a seat.
            throw cancelled
        }
    }

    /** Hands the seat on: prod inherits any slot, housekeeping only one prod left over. */
    private fun leave() {
        running--
        while (waited.isNotEmpty() && running < limit) {
            // The count rises here for the waiter, so its own enter() must not count it again
            // after await.
            running++
            waited.removeFirst().complete(Unit)
        }
        // Housekeeping is granted only once no prod call is waiting, so a seat freed while prod
        // queues always goes to prod first.
        while (waited.isEmpty() && quiet.isNotEmpty() && running < limit - reserved) {
            running++
            quiet.removeFirst().complete(Unit)
        }
    }

    companion object {
        const val LIMIT = 8

        /** Seats always kept free for prod calls. */
        const val RESERVED = 2

        private val gates = ConcurrentHashMap<String, CliGate>()

        /**
         * Every caller passing the same provider name shares one gate, so the cap applies per
         * provider across the process.
         */
        fun of(provider: String): CliGate = gates.computeIfAbsent(provider) { CliGate() }
    }
}
