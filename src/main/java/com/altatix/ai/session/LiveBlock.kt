package com.altatix.ai.session

/**
 * One titled section of what the session looks like right now.
 *
 * @property priority Lower survives longer; blocks over the budget drop from the highest number first.
 */
data class LiveBlock(
    val title: String,
    val text: String,
    val priority: Int = 50,
)
