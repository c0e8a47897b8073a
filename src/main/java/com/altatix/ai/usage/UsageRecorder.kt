package com.altatix.ai.usage

import com.altatix.sqlite.SqliteDatabase
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Measures what this costs. Every model call is written to [ModelCallsTable], tagged
 * with its turn, so the calls that belong to one turn can be read back together.
 */
class UsageRecorder(
    private val db: SqliteDatabase,
    val pricing: Pricing,
    private val reporter: UsageReporter = UsageReporter.NONE,
) {

    init {
        // Created here, so any caller's fresh database works.
        db.write { SchemaUtils.create(ModelCallsTable) }
    }

    /**
     * Writes go through a single-consumer actor: one coroutine drains an unbounded
     * channel onto
     * `Dispatchers.IO.limitedParallelism(1)`, so there is exactly one writer at a
     * time.
     */
    private sealed interface Queued {
        class Call(val call: ModelCall) : Queued
        class Marker(val done: CompletableDeferred<Unit>) : Queued
    }

    /**
     * Unlimited capacity means trySend never fails for lack of space, so record and flush never
     * suspend or block to enqueue; the cost is that a stalled writer lets the queue grow without
     * bound.
     */
    private val queue = Channel<Queued>(Channel.UNLIMITED)
    private val writer =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1) + CoroutineName("usage-writer"))
            .launch {
                // Items are handled strictly in send order, so a marker completes only after every
                // call queued before it has gone through write.
                for (item in queue) {
                    when (item) {
                        is Queued.Call -> write(item.call)
                        is Queued.Marker -> item.done.complete(Unit)
                    }
                }
            }

    /**
     * Wait for everything submitted so far to be written to the database. Called
     * before anything READS usage, so the costs a turn reports include every call
     * made for that turn. A marker through the same serial queue is the barrier; a
     * bounded wait keeps a wedged backend from hanging a reply.
     */
    fun flush() {
        val marker = Queued.Marker(CompletableDeferred())
        // trySend only fails once the channel is closed, since it is unlimited; waiting on a
        // marker that no consumer will ever complete would just burn the full timeout.
        if (queue.trySend(marker).isFailure) return
        // A timeout or a failed future is swallowed, so flush returns after at most FLUSH_WAIT_MS
        // whether or not the marker was reached; a caller then reads whatever has been written so
        // far.
        runCatching { marker.done.asCompletableFuture().get(FLUSH_WAIT_MS, TimeUnit.MILLISECONDS) }
    }

    /**
     * @param run the current agent episode, when there is one. It supplies the
     *            turn id, the agent name and the round — so a measured number can
     *            be traced back to which agent spent it, and on which step.
     */
    fun record(
        purpose: String,
        model: String,
        inputTokens: Long,
        outputTokens: Long,
        latencyMs: Long,
        ok: Boolean,
        turnId: String? = null,
        cachedTokens: Long = 0,
        run: AgentRun? = null,
        failure: String? = null,
        sent: PromptSize = PromptSize.NONE,
        provider: String = "",
        thinking: String? = null,
        failureLog: String? = null,
    ): ModelCall {
        // cost is computed at submission time with the current pricing, so later price changes do
        // not alter stored rows.
        val call = ModelCall(
            at = Instant.now(),
            purpose = purpose,
            model = model,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            costUsd = pricing.cost(model, inputTokens, outputTokens),
            latencyMs = latencyMs,
            ok = ok,
            turnId = turnId ?: run?.turnId,
            cachedTokens = cachedTokens,
            agent = run?.agent ?: purpose,
            round = run?.nextRound(),
            failure = failure,
            sent = sent,
            provider = provider,
            thinking = thinking,
            failureLog = failureLog,
        )
        // Submission is lock-free and never blocks the caller; the writer does the I/O.
        queue.trySend(Queued.Call(call))
        // The returned call is already complete but may not be in the database yet; readers must
        // flush first to see it.
        return call
    }

    /** Insert one call. Runs on the writer coroutine; DB errors are logged, not thrown. */
    private fun write(call: ModelCall) {
        // A failed insert drops that one call and the loop moves on, so one bad row cannot stop
        // the writer or later writes.
        runCatching {
            db.write {
                ModelCallsTable.insert {
                    it[at] = call.at.toEpochMilli()
                    it[purpose] = call.purpose
                    it[model] = call.model
                    it[inputTokens] = call.inputTokens
                    it[outputTokens] = call.outputTokens
                    it[cachedTokens] = call.cachedTokens
                    it[costUsd] = call.costUsd
                    it[latencyMs] = call.latencyMs
                    it[ok] = call.ok
                    it[turnId] = call.turnId
                    it[agent] = call.agent
                    it[round] = call.round
                    it[failure] = call.failure
                    it[sentInstructions] = call.sent.instructions
                    it[sentHistory] = call.sent.history
                    it[sentTools] = call.sent.tools
                    it[sentToolCount] = call.sent.toolCount
                    it[provider] = call.provider
                    it[thinking] = call.thinking
                    it[failureLog] = call.failureLog
                }
            }
        }.exceptionOrNull()?.let { System.err.println("Could not record usage: ${it.message?.take(200)}") }
        // After the local write, and never allowed to fail it.
        runCatching { reporter.report(call) }
    }

    /**
     * Results are newest first; since is inclusive, and the default EPOCH returns every row.
     */
    fun calls(since: Instant = Instant.EPOCH): List<ModelCall> {
        flush()
        return db.read {
            ModelCallsTable.selectAll()
                .where { ModelCallsTable.at greaterEq since.toEpochMilli() }
                .orderBy(ModelCallsTable.at, SortOrder.DESC)
                .map { it.call() }
        }
    }

    /** Every call that belongs to one turn — for a per-turn cost breakdown. */
    fun turnCalls(turnId: String): List<ModelCall> {
        // Without flush, calls queued for this turn but not yet written would be missing from its
        // breakdown.
        flush()
        return db.read {
            ModelCallsTable.selectAll()
                .where { ModelCallsTable.turnId eq turnId }
                .map { it.call() }
        }
    }

    /** Whether this model has a known rate. */
    fun priced(model: String): Boolean = pricing.price(model) != null

    /**
     * The cost of a call we have not made yet — what a run would come to if it ran.
     *
     * Exact, when the model's price is known. When it is not, the price of the most
     * recent model that did one of `likePurposes` and has a known rate is used
     * instead; null when there is none.
     *
     * We borrow the real price of the same KIND of work rather than invent one.
     */
    fun estimate(
        model: String,
        inputTokens: Long,
        outputTokens: Long,
        likePurposes: List<String> = emptyList(),
    ): Double? {
        // A known price returns at once without touching the queue or the database.
        pricing.cost(model, inputTokens, outputTokens)?.let { return it }
        // With no purposes to compare against there is nothing to borrow, and skipping flush
        // avoids waiting on the writer.
        if (likePurposes.isEmpty()) return null
        flush()
        val recentModels = db.read {
            // Order + limit: the latest models that did the same kind of work, and we walk
            // down the list to the first one we have a rate for.
            ModelCallsTable.select(ModelCallsTable.model)
                .where { ModelCallsTable.purpose inList likePurposes }
                .orderBy(ModelCallsTable.at, SortOrder.DESC)
                .limit(20)
                .map { it[ModelCallsTable.model] }
        }
        // The first model in recency order with a known rate wins, so cost is computed at that
        // model's price but with the caller's token counts; null when none of the 20 has a rate.
        return recentModels.firstNotNullOfOrNull { pricing.cost(it, inputTokens, outputTokens) }
    }

    /**
     * Empty agent and provider columns are filled on read: agent falls back to the purpose, and
     * provider to the prefix of the model name, e.g. "openai/gpt-4o" gives "openai".
     */
    private fun ResultRow.call() = ModelCall(
        at = Instant.ofEpochMilli(this[ModelCallsTable.at]),
        purpose = this[ModelCallsTable.purpose],
        model = this[ModelCallsTable.model],
        inputTokens = this[ModelCallsTable.inputTokens],
        outputTokens = this[ModelCallsTable.outputTokens],
        costUsd = this[ModelCallsTable.costUsd],
        latencyMs = this[ModelCallsTable.latencyMs],
        ok = this[ModelCallsTable.ok],
        turnId = this[ModelCallsTable.turnId],
        cachedTokens = this[ModelCallsTable.cachedTokens],
        agent = this[ModelCallsTable.agent].ifEmpty { this[ModelCallsTable.purpose] },
        round = this[ModelCallsTable.round],
        failure = this[ModelCallsTable.failure],
        sent = PromptSize(
            instructions = this[ModelCallsTable.sentInstructions],
            history = this[ModelCallsTable.sentHistory],
            tools = this[ModelCallsTable.sentTools],
            toolCount = this[ModelCallsTable.sentToolCount],
        ),
        provider = this[ModelCallsTable.provider].ifEmpty { providerOf(this[ModelCallsTable.model]) },
        thinking = this[ModelCallsTable.thinking],
        failureLog = this[ModelCallsTable.failureLog],
    )

    /**
     * The provider a model came from, read off a `provider/model` name; `""` when the
     * name has no prefix. Used for rows whose provider column is empty.
     */
    private fun providerOf(model: String): String = model.substringBefore('/', missingDelimiterValue = "")

    /**
     * Five seconds bounds every flush, and so every read that calls it.
     */
    private companion object {
        /**
         * How long to wait for the write queue to drain before a read, so a wedged
         * database cannot hold up a read indefinitely.
         */
        const val FLUSH_WAIT_MS = 5_000L
    }
}
