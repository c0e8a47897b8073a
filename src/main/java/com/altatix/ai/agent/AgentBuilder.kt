package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.session.LiveBlock
import com.altatix.ai.session.SavedResults
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionLoop
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionWindow
import com.altatix.ai.session.SessionWrite

/**
 * Collects an agent's settings and checks them when the agent is built:
 * instructions and a budget are required, tool and skill names must be
 * unique, and a reader on another model needs a write step.
 */
@AgentDsl
class AgentBuilder(
    private val name: String,
    private val models: AiModels,
) {
    private var purpose: String = name
    private var instructions: String? = null
    private val tools = mutableListOf<AgentTool>()
    private val skills = mutableListOf<SessionSkill>()
    private var budget: SessionBudget? = null
    private var summarizer: Summarizer? = null
    private val admissions = mutableListOf<ToolAdmission>()
    private var saved: SavedResults? = null
    private var liveTokens = 6000
    private var answers = false
    private var parallelReads = false
    /**
     * This default only prints the block's title; the block itself is not kept anywhere.
     */
    private var dropped: (LiveBlock) -> Unit = { System.err.println("Live state left out to fit: ${it.title}") }
    private var reader: AiModels? = null
    private var window: Triple<Int, Int, Int>? = null
    private var write: Pair<String, String>? = null

    /** What the agent does; defaults to its name and prefixes the summary and write purposes. */
    fun purpose(purpose: String) {
        this.purpose = purpose
    }

    /** Standing instructions; required and must not be blank. */
    fun instructions(text: String) {
        instructions = text
    }

    /** Tools the agent can call; skills may only name these. */
    fun tools(vararg tools: AgentTool) {
        this.tools += tools
    }

    /** Tools the agent can call; skills may only name these. */
    fun tools(tools: Collection<AgentTool>) {
        this.tools += tools
    }

    /** Skills the agent can turn on mid-run. */
    fun skills(skills: Collection<SessionSkill>) {
        this.skills += skills
    }

    /** Required: the session's limits. */
    fun budget(budget: SessionBudget) {
        this.budget = budget
    }

    /** Model for the summarizer. */
    fun housekeeping(models: AiModels) {
        // The purpose is read now, so call purpose before housekeeping or the summary purpose
        // keeps the old value.
        summarizer = Summarizer.model(models, "$purpose-summary")
    }

    /** Custom summarizer, when folding older exchanges needs its own rules. */
    fun summarizer(summarizer: Summarizer) {
        this.summarizer = summarizer
    }

    /** Workflow gate; stacks with any already given. */
    fun admission(admission: ToolAdmission) {
        admissions += admission
    }

    /** Keep whole results for later reads; adds the read_saved tool. */
    fun saved(saved: SavedResults) {
        this.saved = saved
    }

    /** How many tokens of live state to carry in. */
    fun liveTokens(tokens: Int) {
        liveTokens = tokens
    }

    /** Where live state that no longer fits goes; stderr by default. */
    fun dropped(dropped: (LiveBlock) -> Unit) {
        this.dropped = dropped
    }

    /** Turns on answers mode. */
    fun answers() {
        answers = true
    }

    /** Several reads in one step run at once instead of taking turns. */
    fun parallelReads() {
        parallelReads = true
    }

    /** A window that keeps [keep] exchanges and folds at [soft] tokens, no later than [hard]. */
    fun window(keep: Int, soft: Int, hard: Int) {
        // Keep may be zero, soft must be at least one, and soft may equal hard but never exceed
        // it; for example 4, 3000, 3000 passes while 4, 5000, 3000 is rejected.
        require(keep >= 0 && soft >= 1 && soft <= hard) {
            "Agent $name: a window keeps 0 or more exchanges and folds at soft tokens, no later than hard."
        }
        window = Triple(keep, soft, hard)
    }

    /** Runs the agent on another model; requires [writes]. */
    fun reading(models: AiModels) {
        reader = models
    }

    /** A write step with the given note and purpose, on the model the agent started with. */
    fun writes(note: String, purpose: String = "${this.purpose}-write") {
        write = note to purpose
    }

    internal fun build(): Agent {
        require(name.isNotBlank()) { "An agent needs a name." }
        // Instructions that are blank after trimming count as missing, and the trimmed text is
        // what gets stored.
        val instructions = requireNotNull(instructions?.trim()?.ifEmpty { null }) {
            "Agent $name needs instructions."
        }
        val budget = requireNotNull(budget) { "Agent $name needs a budget." }
        // A saved store adds the read_saved tool here, so a tool of that name clashes with it just
        // like any other duplicate.
        val names = tools.map { it.name } + listOfNotNull("read_saved".takeIf { saved != null })
        // Grouping by name keeps only the names seen more than once, so the message lists each
        // clash a single time even when a name appears three times.
        val twice = names.groupBy { it }.filterValues { it.size > 1 }.keys
        require(twice.isEmpty()) { "Agent $name has two tools named ${twice.joinToString()}." }
        // These names belong to the loop itself; a tool called done or request_skills would shadow
        // them.
        val reserved = names.filter { it == SessionLoop.DONE || it == SessionLoop.REQUEST_SKILLS }
        require(reserved.isEmpty()) { "Agent $name: ${reserved.joinToString()} is the loop's own." }
        val sameSkill = skills.groupBy { it.id }.filterValues { it.size > 1 }.keys
        require(sameSkill.isEmpty()) { "Agent $name has two skills named ${sameSkill.joinToString()}." }
        for (skill in skills) {
            // Skills may only point at tools this agent has, read_saved included when results are
            // saved.
            val missing = skill.tools.filterNot { it in names }
            require(missing.isEmpty()) { "Agent $name: skill ${skill.id} names ${missing.joinToString()}, which is not one of its tools." }
        }
        // A reader on another model needs a write step, and that step always runs on the models
        // the agent was built with, not on the reader.
        require(reader == null || write != null) {
            "Agent $name reads on another model but writes nothing: say what it writes."
        }
        return Agent(
            name = name,
            purpose = purpose,
            models = reader ?: models,
            instructions = instructions,
            tools = tools.toList(),
            skills = skills.toList(),
            budget = budget,
            summarizer = summarizer ?: Summarizer.model(models, "$purpose-summary"),
            admission = if (admissions.size == 1) admissions.single() else ToolAdmission.all(*admissions.toTypedArray()),
            saved = saved,
            liveTokens = liveTokens,
            answers = answers,
            parallelReads = parallelReads,
            dropped = dropped,
            write = write?.let { (note, purpose) -> SessionWrite(models, purpose, note) },
            context = window?.let { (keep, soft, hard) ->
                { scope, summarize -> SessionWindow(scope, keep, soft, hard, budget.wholeResults, summarize) }
            },
        )
    }
}

/** Builds an agent from a name, the models it starts on, and a configuration block. */
fun agent(name: String, models: AiModels, block: AgentBuilder.() -> Unit): Agent =
    AgentBuilder(name, models).apply(block).build()
