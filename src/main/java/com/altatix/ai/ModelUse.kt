package com.altatix.ai

/**
 * What one model call cost: its duration and the token counts.
 *
 * @param purpose which job this call was made for
 */
data class ModelUse(
    val purpose: String,
    val model: String,
    val millis: Long,
    val inputTokens: Long,
    val outputTokens: Long,
)
