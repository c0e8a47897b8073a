package com.altatix.ai.usage

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Persisted model calls.
 */
internal object ModelCallsTable : Table("model_calls") {
  val id = long("id").autoIncrement()
  /**
   * Stored as a number rather than a timestamp type; the index serves queries by time range.
   */
  val at = long("at").index()
  val purpose = varchar("purpose", 40)
  val model = varchar("model", 120)
  val inputTokens = long("input_tokens")
  val outputTokens = long("output_tokens")
  /**
   * Defaults to 0, matching ModelCall, so rows without cache data read as no cached tokens.
   */
  val cachedTokens = long("cached_tokens").default(0)

  /** Null when the model has no known rate. */
  val costUsd = double("cost_usd").nullable()
  val latencyMs = long("latency_ms")
  val ok = bool("ok")

  /** Null for calls outside any turn. */
  val turnId = varchar("turn_id", 40).nullable().index()
  /**
   * Defaults to an empty string, not to purpose as ModelCall does, so rows written without an
   * agent carry an empty key. The index serves lookups by agent.
   */
  val agent = varchar("agent", 40).default("").index()

  /** Null outside one agent's model-round loop. */
  val round = integer("round").nullable()

  /** Key for why a round failed; null on a successful round. */
  val failure = varchar("failure", 60).nullable()

  /** What each round sent, by kind, for [PromptSize]. */
  val sentInstructions = long("sent_instructions").default(0)
  val sentHistory = long("sent_history").default(0)
  val sentTools = long("sent_tools").default(0)
  /**
   * A count of tools rather than a size, so it is an integer where the other sizes are longs.
   */
  val sentToolCount = integer("sent_tool_count").default(0)

  /** The provider instance behind the call, not the wire protocol spoken to it. */
  val provider = varchar("provider", 40).default("")

  /** The reasoning effort asked for. */
  val thinking = varchar("thinking", 20).nullable()

  /** What a failed round logged; null on a successful round. */
  val failureLog = text("failure_log").nullable()

  override val primaryKey = PrimaryKey(id)
}
