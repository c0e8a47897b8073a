package com.altatix.ai.session

/**
 * A skill: a domain briefing the agent can call up by its [id], or that a [trigger]
 * in the question calls up.
 */
data class SessionSkill(
    /** The name the agent calls on. */
    val id: String,
    /** What the skill is. */
    val description: String,
    /** The domain briefing. */
    val prompt: String,
    /** The tools it works with. */
    val tools: List<String> = emptyList(),
    /**
     * The words it is written for, matched case-insensitively against what was found.
     * Empty means the skill fits anything.
     */
    val appliesTo: List<String> = emptyList(),
    /**
     * The pattern in the question that calls the skill up. Null means it is never called
     * up by the question.
     */
    val trigger: Regex? = null,
) {
    /** Whether this skill is written for what [found] holds. */
    fun fits(found: Set<String>): Boolean = appliesTo.isEmpty() ||
        appliesTo.any { want -> found.any { it.contains(want, ignoreCase = true) } }

    /** Whether [question] calls this skill up. */
    fun calledBy(question: String): Boolean = trigger?.containsMatchIn(question) == true
}
