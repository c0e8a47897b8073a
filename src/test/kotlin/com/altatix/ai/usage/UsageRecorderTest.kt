/*
 * Records calls through UsageRecorder into a new SQLite file in each test's temp folder and reads
 * them back by turn, since a time, and all together. Cost comes from a small Pricing table, and
 * estimate prices a model from its own entry or borrows the price of the latest priced call with
 * one of the given purposes.
 */
package com.altatix.ai.usage

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UsageRecorderTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `calls of two turns are read back with their tokens and their cost`() {
        val pricing = Pricing(mapOf("priced-model" to Price(2.0, 10.0)), "test")
        val usage = UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), pricing)

        // Arguments after the model are input tokens, output tokens and a third count the test
        // does not check.
        usage.record("answer", "priced-model", 1_000, 500, 40, ok = true, turnId = "turn-1")
        usage.record("answer", "unpriced-model", 300, 20, 10, ok = true, turnId = "turn-1")
        usage.record("summary", "priced-model", 10, 5, 5, ok = true, turnId = "turn-2")

        val first = usage.turnCalls("turn-1").sortedBy { it.model }
        assertEquals(listOf("priced-model", "unpriced-model"), first.map { it.model })
        assertEquals(listOf(1_000L to 500L, 300L to 20L), first.map { it.inputTokens to it.outputTokens })
        // (1 000 × 2.0 + 500 × 10.0) / 1 000 000 = 0.007 dollars.
        assertEquals((1_000 * 2.0 + 500 * 10.0) / 1_000_000, first[0].costUsd!!, 1e-12)
        // A model missing from the table gets a null cost, not zero.
        assertNull(first[1].costUsd)

        assertEquals(listOf("summary"), usage.turnCalls("turn-2").map { it.purpose })
        assertEquals(3, usage.calls().size)
    }

    @Test
    fun `calls since a time come newest first, and an estimate borrows the latest priced like model's price`() {
        val pricing = Pricing(mapOf("cheap" to Price(1.0, 1.0), "dear" to Price(10.0, 10.0)), "test")
        val usage = UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), pricing)
        // One record per millisecond at least, so the order by time is certain.
        fun record(purpose: String, model: String) =
            usage.record(purpose, model, 1, 1, 1, ok = true).also { Thread.sleep(2) }

        record("answer", "dear")
        val since = record("answer", "cheap").at
        record("answer", "unpriced")
        record("summary", "dear")

        // since is the cheap call's own time, so that call is included; newest first gives
        // summary/dear, then unpriced, then cheap.
        assertEquals(listOf("dear", "unpriced", "cheap"), usage.calls(since).map { it.model })
        assertEquals(4, usage.calls().size)

        // A priced model uses its own price: 10.0 × (1 000 + 1 000) / 1e6 = 0.02.
        assertEquals(10.0 * 2_000 / 1e6, usage.estimate("dear", 1_000, 1_000)!!, 1e-12)
        // The latest priced call with purpose "answer" or "chat" is cheap, since unpriced is
        // skipped and summary/dear has another purpose, so the estimate is 1.0 × 2 000 / 1e6.
        assertEquals(1.0 * 2_000 / 1e6, usage.estimate("new-model", 1_000, 1_000, listOf("answer", "chat"))!!, 1e-12)
        assertNull(usage.estimate("new-model", 1_000, 1_000, listOf("chat")))
        // No call has purpose "chat", and with no purposes given nothing is borrowed, so both
        // estimates are null.
        assertNull(usage.estimate("new-model", 1_000, 1_000))
        // "local/" counts as priced even though this table does not list it.
        assertTrue(usage.priced("local/llama3"))
        assertFalse(usage.priced("new-model"))
    }
}
