package com.altatix.ai.session

import com.altatix.ai.agent.ToolResult

/**
 * One event in a session's transcript.
 *
 * Several kinds are offered rather than one, because a turn is *not* linear: the model reasons,
 * speaks, and acts, then thinks again. The kinds record what actually happened, in order,
 * instead of flattening it into prose.
 */
data class SessionStep(
    /** The step's type — one of [THINKING], [SAID], [TOOL], [RESULT]. */
    val kind: String,
    /** What the step holds. */
    val text: String,
    val tool: String? = null,
    /** The act's argument line. */
    val detail: String? = null,
    /** Links a [RESULT] back to the [TOOL] step that asked. */
    val id: String? = null,
    /** Which round asked, so rounds stay separable rather than running together. */
    val round: Int? = null,
    /** The tool's result, set on results. */
    val result: ToolResult? = null,
) {
    /**
     * The kind values are plain strings, so a step carries whichever string was passed; these four
     * are the ones the step kinds refer to, and a RESULT is paired with its TOOL step through a
     * shared id.
     */
    companion object {
        /** Reasoning. */
        const val THINKING = "thinking"
        /** A paragraph the model wrote while running. */
        const val SAID = "said"
        /** A tool invocation. */
        const val TOOL = "tool"
        /** What a tool came back with. */
        const val RESULT = "result"
    }
}
