package com.altatix.ai.agent

/**
 * One request for the research loop: the system and first-turn prompt, how many rounds to run, the
 * tools the model may call, and the [playbook] guidance for the loop.
 */
class AuthorRequest(
    val system: String,
    val prompt: String,
    val rounds: Int = 1,
    val tools: List<AgentTool> = emptyList(),
    /** Framework guidance for the author's tool loop; blank means none. */
    val playbook: String = "",
) {
    /** True when more than one round is declared and tools exist. */
    val investigates: Boolean get() = rounds > 1 && tools.isNotEmpty()
}
