/*
 * Builds a fresh SessionLoop on each run call from one worker's fixed settings: models,
 * instructions, tools, skills, budget, summarizer, admission gate and saved results. The loop's
 * SessionEnd is returned as the run's result. Only the objects handed to the constructor are
 * shared between runs, such as saved results, the write seam and the dropped-block callback.
 * Per-run inputs and callbacks arrive with run. Most go to the loop's run, while watch goes to the
 * loop's constructor.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.session.LiveBlock
import com.altatix.ai.session.SavedResults
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionContext
import com.altatix.ai.session.SessionEnd
import com.altatix.ai.session.SessionLoop
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionStep
import com.altatix.ai.session.SessionWindow
import com.altatix.ai.session.SessionWrite
import dev.langchain4j.data.message.Content
import kotlinx.coroutines.CoroutineScope

/**
 * One worker agent: a narrow purpose, its instructions, and the exact [tools] its task needs.
 * Each [run] drives a [SessionLoop] with this agent's settings.
 */
class Agent(
    val name: String, val purpose: String, private val models: AiModels,
    val instructions: String,
    val tools: List<AgentTool>, val skills: List<SessionSkill>,
    val budget: SessionBudget, private val summarizer: Summarizer,
    private val admission: ToolAdmission, private val saved: SavedResults?,
    private val liveTokens: Int, val answers: Boolean, private val parallelReads: Boolean,
    private val dropped: (LiveBlock) -> Unit,
    /** The run's shared write seam; null = none. */
    private val write: SessionWrite? = null,
    /** The window assembly for this agent's runs; null = a default [SessionWindow]. */
    private val context: ((CoroutineScope, suspend (String) -> String) -> SessionContext)? =
        null,
) {
    /**
     * Defaults give a run with no live blocks, no stop or finish text, no attachments and no
     * streaming callbacks. With no context factory, the loop is given one that builds a
     * SessionWindow from the scope and summarize function the loop passes in, with wholeResults
     * taken from budget.
     */
    suspend fun run(
        opening: String,
        live: suspend () -> List<LiveBlock> = { emptyList() },
        stop: () -> String? = { null },
        loaded: Set<String> = emptySet(),
        finish: suspend () -> String? = { null },
        attachments: List<Content> = emptyList(),
        watch: suspend (SessionStep) -> Unit = {},
        onText: ((String) -> Unit)? = null,
        onReading: ((String) -> Unit)? = null,
    ): SessionEnd = SessionLoop(
        models, purpose, instructions, tools, skills, budget,
        context = context ?: { scope, summarize ->
            SessionWindow(scope, wholeResults = budget.wholeResults, summarize = summarize)
        },
        saved = saved, liveTokens = liveTokens, dropped = dropped, watch = watch, answers = answers,
        admission = admission, summarizer = summarizer, parallelReads = parallelReads, write = write,
        agent = name,
    ).run(opening, live, stop, loaded, finish, attachments, onText, onReading)
}
