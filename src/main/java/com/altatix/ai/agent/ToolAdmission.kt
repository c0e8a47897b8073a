package com.altatix.ai.agent

/**
 * Per-call gate applied to a model-requested tool call: a tool that is exposed may still be denied
 * with an [AdmissionDecision] other than [AdmissionDecision.Admit]. Compose several with [all];
 * [ALLOW] admits everything.
 */
fun interface ToolAdmission {
    suspend fun admit(call: ToolCall, tool: AgentTool): AdmissionDecision

    companion object {
        /** Admits every call. */
        val ALLOW: ToolAdmission = ToolAdmission { _, _ -> AdmissionDecision.Admit }

        /** Every [stages] must admit; the first non-admit decision wins (ordered, short-circuits). */
        fun all(vararg stages: ToolAdmission): ToolAdmission = ToolAdmission { call, tool ->
            for (stage in stages) {
                // Stages run in the order given, so cheap or broad checks placed first spare later
                // stages from running on calls already denied.
                val decision = stage.admit(call, tool)
                // Returns the first denying stage's decision as is, keeping that stage's reason.
                if (decision != AdmissionDecision.Admit) return@ToolAdmission decision
            }
            // With no stages given, the loop never runs and every call is admitted, like ALLOW.
            AdmissionDecision.Admit
        }
    }
}
