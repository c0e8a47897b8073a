/*
 * Checks Meter, which wraps each model call, records it through UsageRecorder into a SQLite file
 * in a temporary folder, and raises failures as AiFailure. Pricing charges per million tokens, so
 * the expected costs come from token counts times the model's price. The tests cover how asAgent
 * and asAgentRun give calls a turn id, an agent and a round, and how failure logs are redacted.
 * They also cover how a retryable failure is tried once more, and that a recorder which throws
 * does not change the call's outcome.
 */
package com.altatix.ai.provider

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.CachedTokenUsage
import com.altatix.ai.usage.Price
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder
import com.altatix.ai.usage.asAgent
import com.altatix.ai.usage.asAgentRun
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.response.ChatResponse
import java.io.IOException
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MeterTest {

    @TempDir
    lateinit var dir: Path

    private val pricing = Pricing(mapOf("acme/big" to Price(2.0, 10.0)), "test")
    /**
     * Lazy, because JUnit fills the TempDir field only after the instance is built, so an eager
     * initializer would read dir before it is set.
     */
    private val usage by lazy { UsageRecorder(SqliteDatabase(dir.resolve("usage.db")), pricing) }

    /**
     * Model ids get the acme/ prefix and the provider is named acme; redact masks sk-secret, and
     * classify turns any error that is not an AiFailure into AI_NETWORK, as the IOException case
     * shows.
     */
    private fun meter(recorder: UsageRecorder = usage) = Meter(recorder, "acme/", "acme",
        redact = { it.replace("sk-secret", "***") }, classify = { AiFailure("AI_NETWORK", "network") })

    /**
     * The three CachedTokenUsage counts are read back as input, output and cached tokens, and the
     * reply's model name replaces the requested one in the record.
     */
    private val reply = ChatResponse.builder().aiMessage(AiMessage.from("hi"))
        .tokenUsage(CachedTokenUsage(1_000, 500, 300)).modelName("big-2026").build()

    private fun busy() = AiFailure("AI_BUSY", "busy", retryable = true)

    @Test
    fun `a call is recorded with its tokens, model, provider, thinking and agent run`() = runBlocking {
        val sent = PromptSize(10, 20, 30, 2)
        asAgent("reader", "turn-1") {
            assertSame(reply, meter().run("answer", null, "big", sent = sent, thinking = "high") { reply })
            meter().run("answer", null, "big") { ChatResponse.builder().aiMessage(AiMessage.from("x")).build() }
        }

        val (first, second) = usage.turnCalls("turn-1").sortedBy { it.round }
        assertEquals("acme/big-2026", first.model)
        assertEquals(listOf(1_000L, 500L, 300L), listOf(first.inputTokens, first.outputTokens, first.cachedTokens))
        // With Price(2.0, 10.0) per million tokens, 1,000 × 2.0 + 500 × 10.0 = 7,000, which
        // divided by a million gives 0.007 dollars.
        assertEquals((1_000 * 2.0 + 500 * 10.0) / 1_000_000, first.costUsd!!, 1e-12)
        assertEquals(listOf("acme", "high", "reader"), listOf(first.provider, first.thinking, first.agent))
        assertEquals(sent, first.sent)
        assertTrue(first.ok)
        // Both calls share turn-1, so their rounds count 1 and 2 in call order.
        assertEquals(listOf(1, 2), listOf(first.round, second.round))
        // Without a model name or usage in the response: the requested model, zero tokens.
        assertEquals("acme/big" to 0L, second.model to second.inputTokens)
    }

    @Test
    fun `agent runs give calls their turn id, agent and round`() = runBlocking {
        val m = meter()
        asAgentRun("reader") {
            m.run("read", null, "big") { reply }
            asAgentRun("reader") { m.run("read", null, "big") { reply } }
            asAgentRun("checker") { m.run("check", null, "big") { reply } }
            asAgent("reader", "turn-9") { m.run("read", null, "big") { reply } }
        }

        val calls = usage.calls()
        val turn = calls.first { it.purpose == "check" }.turnId!!
        // Runs nested inside the outer asAgentRun share its turn id, and each agent name keeps its
        // own round count. The inner reader therefore reaches round 2 while checker starts at 1,
        // and asAgent begins its own turn.
        assertEquals(
            setOf(Triple("reader", 1, turn), Triple("reader", 2, turn), Triple("checker", 1, turn), Triple("reader", 1, "turn-9")),
            calls.map { Triple(it.agent, it.round, it.turnId) }.toSet(),
        )
        assertEquals(4, calls.size)
    }

    @Test
    fun `failures are recorded with their code and a redacted log, stops are not`() = runBlocking {
        val m = meter()
        val quota = assertFailsWith<AiFailure> {
            m.run("answer", "t1", "big") { throw AiFailure("AI_QUOTA", "quota for sk-secret") }
        }
        assertEquals("AI_QUOTA", quota.code)
        val net = assertFailsWith<AiFailure> {
            m.run("answer", "t1", "big") { throw IOException("reset by sk-secret", RuntimeException("inner sk-secret")) }
        }
        assertEquals("AI_NETWORK", net.code)
        // A STOPPED failure is still raised but leaves no usage record, so only two rows are found
        // for t1.
        assertFailsWith<AiFailure> { m.run("answer", "t1", "big") { throw AiFailure(AiModels.STOPPED, "stopped") } }

        val calls = usage.turnCalls("t1").sortedBy { it.failure }
        assertEquals(listOf("AI_NETWORK", "AI_QUOTA"), calls.map { it.failure })
        assertTrue(calls.none { it.ok })
        assertEquals(listOf("acme/big", "acme/big"), calls.map { it.model })
        // Sorting by failure code puts AI_NETWORK first; its log puts each cause on a new line,
        // and every occurrence of the secret is masked.
        assertEquals("IOException: reset by ***\ncaused by RuntimeException: inner ***", calls[0].failureLog)
        assertEquals("AiFailure: quota for ***", calls[1].failureLog)
    }

    @Test
    fun `a retryable failure is tried once more, after text only with a StreamRestart`() = runBlocking {
        val m = meter()
        var spoken = 0
        val shown = assertFailsWith<AiFailure> {
            // Text was already streamed when the failure came and no StreamRestart is in the
            // context, so there is no second try and the failure is raised as not retryable.
            m.run("answer", null, "big", onText = {}) { said -> spoken++; said!!("Hel"); throw busy() }
        }
        assertFalse(shown.retryable)
        assertEquals(1, spoken)

        // Both retries wait out the backoff together.
        var plain = 0
        var streamed = 0
        var restarted = 0
        val start = System.nanoTime()
        // The call without onText fails on both tries; the streamed call restarts through the
        // StreamRestart in its context and succeeds on its second try.
        val failing = async { runCatching { m.run("answer", null, "big") { plain++; throw busy() } } }
        val restarting = async(StreamRestart { restarted++ }) {
            m.run("answer", null, "big", onText = {}) { said -> said!!("Hel"); if (++streamed == 1) throw busy() else reply }
        }
        assertSame(reply, restarting.await())
        assertEquals("AI_BUSY", (failing.await().exceptionOrNull() as AiFailure).code)
        // At least two seconds of backoff must have passed before both calls finished.
        assertTrue(System.nanoTime() - start >= 2_000_000_000L)
        assertEquals(listOf(2, 2, 1), listOf(plain, streamed, restarted))
        // Five records in all: the failed call from the first part, two failed plain tries, and
        // one failed and one successful streamed try.
        assertEquals(listOf(false, false, false, false, true), usage.calls().map { it.ok }.sorted())
    }

    @Test
    fun `a recorder that throws never fails the call`() = runBlocking {
        // The today clock throws, which makes the recorder fail; the reply and the original
        // failure code must still come through unchanged.
        val brokenClock = Pricing(pricing.prices, "test", today = { error("no clock") })
        val m = meter(UsageRecorder(SqliteDatabase(dir.resolve("broken.db")), brokenClock))

        assertSame(reply, m.run("answer", null, "big") { reply })
        val failure = assertFailsWith<AiFailure> { m.run("answer", null, "big") { throw AiFailure("AI_QUOTA", "quota") } }
        assertEquals("AI_QUOTA", failure.code)
    }
}
