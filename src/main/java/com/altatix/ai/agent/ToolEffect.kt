package com.altatix.ai.agent

/**
 * What calling a tool does: whether it only reads, or acts on the world.
 *
 * The declaration is the developer's, not the model's. The model decides which tool to call, but
 * not what calling it means.
 */
enum class ToolEffect(
    /** Whether a call to the tool counts as a step the run took on the world. */
    val acts: Boolean,
) {
    /** Reads, and leaves nothing changed. */
    READ(acts = false),

    /** Reads, but the answer it returns may depend on what other calls did. */
    STATEFUL_READ(acts = false),

    /** Changes something in this program's state. */
    ACT(acts = true),

    /** Acts outside this machine; whether it was repeated cannot be confirmed from here. */
    EXTERNAL(acts = true),
}
