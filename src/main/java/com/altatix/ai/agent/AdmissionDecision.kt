package com.altatix.ai.agent

/**
 * What the admission gate decided about one tool call, before the catalogue runs it.
 */
sealed interface AdmissionDecision {
    /** The tool runs. */
    data object Admit : AdmissionDecision

    /** The call is refused; [reason] reaches the model. */
    data class Refuse(val reason: String) : AdmissionDecision

    /** The call is answered with [result] without the tool running. */
    data class Answer(val result: ToolResult) : AdmissionDecision
}
