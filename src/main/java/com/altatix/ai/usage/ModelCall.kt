package com.altatix.ai.usage

import java.time.Instant

/**
 * A single model invocation.
 *
 * One user turn can produce several calls. [turnId] and [agent] group calls back
 * into their turn and agent; [purpose] is the coarse kind of call.
 */
data class ModelCall(
  val at: Instant,
  val purpose: String,
  val model: String,
  val inputTokens: Long,
  val outputTokens: Long,
  val costUsd: Double?,
  val latencyMs: Long,
  val ok: Boolean,
  /** Groups calls made for one user request; null for calls outside any turn. */
  val turnId: String? = null,
  /** Input tokens served from the provider's prompt cache. */
  val cachedTokens: Long = 0,
  /** The agent that owns the call, as a stable key; defaults to [purpose]. */
  val agent: String = purpose,
  /** The model round this is, for a single agent's tool-use loop; null outside one. */
  val round: Int? = null,
  /** Why a failed round failed; null on a successful round. */
  val failure: String? = null,
  /** What the round carried, by kind. */
  val sent: PromptSize = PromptSize.NONE,
  /** The provider instance behind the call, not the wire protocol it speaks. */
  val provider: String = "",
  /** The effort asked for. */
  val thinking: String? = null,
  /** The failed round's error and its causes, as [FailureLog] writes them; set only on a failed round. */
  val failureLog: String? = null,
)
