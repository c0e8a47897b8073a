package com.altatix.ai.turn

/**
 * The model asked to call a tool, not to answer.
 *
 * [arguments] is the raw text the model wrote for the call.
 */
data class TurnCall(val id: String, val name: String, val arguments: String)
