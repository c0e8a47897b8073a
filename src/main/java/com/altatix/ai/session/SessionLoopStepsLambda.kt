package com.altatix.ai.session

import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutcomes
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs one batch of tool calls from the model in order, reporting each call and its result to the loop's watcher
 * and recording the result in the session memory. Runs of plain reads are started together ahead of time.
 */
internal class SessionLoopStepsLambda(
    private val calls: List<ToolExecutionRequest>,
    private val ids: List<String>,
    private val loop: SessionLoop,
    private val round: Int,
    private val ended: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    private val started: HashMap<kotlin.Int, kotlinx.coroutines.Deferred<ToolResult?>>,
    private val rounds: kotlin.jvm.internal.Ref.IntRef,
    private val finish: suspend () -> String?,
    private val active: kotlin.collections.Set<String>,
    private val offered: List<ToolSpecification>,
    private val cache: HashMap<String, String>,
    private val actions: kotlin.jvm.internal.Ref.IntRef,
    private val overCap: kotlin.collections.Set<Int?>,
    private val read: kotlin.jvm.internal.Ref.LongRef,
    private val memory: SessionContext,
    private val endedBy: kotlin.jvm.internal.Ref.ObjectRef<String?>,
) : suspend (CoroutineScope) -> Unit {
    private fun plainRead(index: Int): AgentTool? =
        SessionLoop.plainRead(
            overCap,
            calls,
            loop,
            offered,
            cache,
            index
        )

    override suspend fun invoke(p0: CoroutineScope) {
        fun settle(r: ToolResult, tool: AgentTool, signature: String): ToolResult {
            // Only successful results count toward the read budget, fill the cache or end the
            // session; failed or refused calls change none of them.
            if (tool.effect === ToolEffect.READ && r.status === ToolStatus.SUCCESS) read.element += r.text.length
            if (tool.cacheable && r.status === ToolStatus.SUCCESS) cache.put(signature, r.text)
            if (tool.ends && r.status === ToolStatus.SUCCESS) {
                ended.element = r.text
                endedBy.element = "turn"
            }
            return r
        }

        calls.forEachIndexed { i, c ->
            val id = ids[i]
            val name = c.name()
            loop.watch(SessionStep("tool", c.arguments() ?: "", name, id = id, round = round))
            // Start a run of consecutive plain reads together, beginning at this call.
            if (loop.parallelReads && ended.element === null && i !in started && plainRead(i) !== null) {
                var j = i
                while (j + 1 < calls.size && plainRead(j + 1) !== null) j++
                if (j > i) {
                    for (k in i..j) {
                        val tool = plainRead(k)!!
                        started.put(k, p0.async { loop.call(tool, ids[k], calls[k].arguments()) {} })
                    }
                }
            }
            val (result, from) = when {
                // Once any call has ended the session, every later call in the batch is refused
                // rather than run.
                ended.element !== null -> ToolResult.refused("Not run: the session ended.") to null
                name == "done" -> {
                    // Ending early with many rounds left must first pass the finish check.
                    val missing = if (loop.budget.rounds - rounds.element > 2) finish() else null
                    if (missing !== null) {
                        ToolResult.refused("Refused: not done yet. $missing") to null
                    } else {
                        ended.element = loop.args(c.arguments())?.let { ToolArgs.text(it, "summary") } ?: "Done."
                        ToolResult.success("Ended.") to null
                    }
                }

                name == "request_skills" -> loop.read(c.arguments(), active) to null
                name == "unreadable_tool_call" -> ToolOutcomes.unreadable() to null
                // A tool not offered this round is refused, with a hint to read its skill first
                // when it exists but is not yet active.
                offered.none { it.name() == name } -> {
                    val why = if (name in loop.byName) {
                        "$name belongs to a skill not read yet: read it with request_skills first."
                    } else {
                        "there is no tool named $name. Use one of: ${offered.joinToString { it.name() }}."
                    }
                    ToolResult.refused("Refused: $why") to null
                }

                else -> {
                    val tool = loop.byName.getValue(name)
                    val signature = loop.signature(name, c.arguments())
                    val hit = if (tool.cacheable) cache.get(signature) else null
                    when {
                        // A cache hit skips the action and read budgets, since nothing new is read
                        // or done.
                        hit !== null -> ToolResult.success(hit + "\n(The same read earlier in this session, answered again.)") to tool
                        tool.effect.acts && actions.element >= loop.budget.actions -> ToolResult.refused("Refused: the action budget is spent: call done with what you covered.") to null
                        i in overCap -> ToolResult.refused("Refused: at most ${loop.budget.readsPerStep} reads in one step. Ask for it in your next step if you still need it.") to null
                        tool.effect === ToolEffect.READ && read.element >= loop.budget.readChars -> {
                            // A read already started ahead is cancelled once the reading budget is
                            // spent, so it does not keep using the budget after being refused.
                            started[i]?.cancel()
                            ToolResult.refused(
                                "Refused: the reading budget for this session is spent. ${
                                    if (loop.write !== null) "Stop reading; what you write comes next." else "Call done with what you covered."
                                }"
                            ) to null
                        }

                        else -> {
                            // A read started ahead in a parallel run is awaited here rather than
                            // run again; its result still goes through settle so budgets, cache
                            // and ending apply in order.
                            val pre = started[i]?.await()
                            (pre?.let { settle(it, tool, signature) }
                                ?: settle(loop.call(tool, id, c.arguments(), {
                                    // The action count rises only inside the call, so refused or
                                    // cached calls never use the action budget.
                                    if (tool.effect.acts) actions.element++
                                }), tool, signature)) to tool
                        }
                    }
                }
            }

            // The first line of the result is the short summary shown to the watcher; an empty
            // result gives an empty line.
            val resultLine = result.text.lineSequence().firstOrNull() ?: ""
            // Text from a tool that is not trusted is fenced as untrusted data in memory; refusals
            // and results with no tool are stored as they are.
            memory.result(id, name, from?.let { if (!it.trusted) UntrustedData.fence(result.text, "tool:$name") else null } ?: result.text, result.status.label, from?.let { if (!it.trusted && resultLine.isNotEmpty()) UntrustedData.fence(resultLine, "tool:$name") else null } ?: resultLine)
            loop.watch(
                SessionStep(
                    "result",
                    result.status.label,
                    name,
                    resultLine.trim().takeIf { it.isNotEmpty() },
                    id,
                    round,
                    result
                )
            )
        }
    }
}
