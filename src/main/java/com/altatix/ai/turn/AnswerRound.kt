package com.altatix.ai.turn

import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionStep

import dev.langchain4j.data.message.ToolExecutionResultMessage

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Answers every tool call of one round and appends the tool results in call order.
internal class AnswerRound(
    private val calls: List<TurnCall>,
    private val loop: TurnLoop,
    private val plan: TurnPlan,
    private val round: Int,
    private val results: MutableList<ToolExecutionResultMessage>,
) {

    /**
     * Returns only after every call is answered, since coroutineScope waits for all started
     * children and cancels them if one fails.
     */
    suspend fun execute(): Unit = coroutineScope {
        // Calls that can run beside the current one are started together;
        // each index is started at most once.
        val started = HashMap<Int, Deferred<ToolResult>>()
        // Answers of calls that settled without running while a group was gathered.
        val judged = HashMap<Int, ToolResult>()
        calls.forEachIndexed { index, call ->
            currentCoroutineContext().ensureActive()
            // An index already launched with an earlier group, or already settled, is skipped
            // here, so no call runs or is admitted twice.
            if (index !in started && index !in judged) {
                // Every admitted call is started, a single-member group too, since its admission
                // was already asked.
                loop.beside(index, calls, plan, judged).forEach { (at, asked) ->
                    started[at] = async { loop.run(loop.byName.getValue(asked.name), asked) }
                }
            }
            // Await a call already started, or take its settled answer, otherwise answer it here.
            val (result, ran) = started[index]?.let { it.await() to true }
                ?: judged.remove(index)?.let { it to false } ?: loop.answer(call, plan)
            // Steering sees the result before it is reported or recorded, and the ran flag tells
            // it whether the tool itself produced it.
            val told = loop.steering.told(call, result, ran)
            loop.watch(
                SessionStep(
                    kind = SessionStep.RESULT,
                    text = result.status.label,
                    tool = call.name,
                    detail = result.summary.takeIf { it.isNotEmpty() },
                    id = call.id,
                    round = round,
                    result = result
                )
            )
            // Results are appended in the order of calls, not completion order, so replies line up
            // with the request.
            results += ToolExecutionResultMessage.from(
                call.id,
                call.name,
                if (ran) loop.byName.getValue(call.name).fenced(told) else told
            )
        }
    }
}
