package com.altatix.ai.session

/** How a run ended. */
data class SessionEnd(
    /** Why the run stopped. */
    val reason: String,
    /** The last thing the model said, if any. */
    val summary: String?,
    /** Tool calls executed. */
    val actions: Int,
    /** Model rounds. */
    val rounds: Int,
    /** What was written once the run ended, if anything. */
    val written: String? = null,
    /** The failure, if one occurred. */
    val failure: Exception? = null,
    /** Whether the run was cut. */
    val cut: Boolean = false,
) {
    /** True when [reason] is not one of the ordinary endings. */
    val limited: Boolean get() = reason !in setOf("done", "quiet", "model", "turn", "said")
}
