package com.altatix.ai.turn

import com.altatix.ai.AiModels
import com.altatix.ai.Json
import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.AdmissionDecision
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolAdmission
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutcomes
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.provider.StreamRestart
import com.altatix.ai.provider.ToolTags
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionStep

import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason

import java.util.concurrent.CancellationException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

import tools.jackson.databind.JsonNode

/**
 * Runs one turn of a model conversation: each step asks the model, answers the tool calls it
 * makes, and the turn ends with what the model said.
 */
class TurnLoop(
    private val models: AiModels,
    private val purpose: String,
    private val tools: List<AgentTool>,
    internal val steering: TurnSteering,
    /** Steps the turn may take, at least one; the last step lets the model choose no tool. */
    private val rounds: Int,
    private val admission: ToolAdmission = ToolAdmission.ALLOW,
    /** Passed with every model call the turn makes. Null leaves the calls unlinked. */
    private val turnId: String? = null,
    /** Given the step's round, returns the sink its model call streams to; null, for the whole
     *  loop or for a round, has that round answer whole. */
    private val words: ((Int) -> StreamedWords?)? = null,
    /** Told of every step of the turn in the order it happened: thinking, what was said, and
     *  tool calls. */
    internal val watch: suspend (SessionStep) -> Unit = {},
    /** How long one call may take where the tool names none — the tool's own always wins. */
    private val toolMillis: Long = TOOL_MILLIS,
    /** Whether calls of [AgentTool] may be answered side by side. */
    private val together: (AgentTool) -> Boolean = { false },
    /** Whether a call of [AgentTool] only closes the turn: when every call of a step is one and
     *  the model also said something, those words are the turn's answer. */
    private val closing: (AgentTool) -> Boolean = { false },
) {
    internal val byName = tools.associateBy { it.name }

    /**
     * True when any of [tools] is not trusted; the instructions then carry the policy for
     * untrusted data. Fixed at construction.
     */
    private val reads = tools.any { !it.trusted }

    init {
        // Tools are found by name, so a duplicate name would hide one tool.
        require(byName.size == tools.size) { "Two tools share a name" }
        require(rounds >= 1) { "A turn has at least one step" }
    }

    /**
     * Runs to an end and says how.
     *
     * [history] is not changed; what the steps add is kept within the turn.
     */
    suspend fun run(history: List<ChatMessage>): TurnEnd {
        val notes = mutableListOf<ChatMessage>()
        var step = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            // The step is last either at the round limit or when the steering says it is
            // exhausted; a last step sends ToolChoice.NONE.
            val view = TurnStep(step, rounds, last = step == rounds - 1 || steering.exhausted())
            val plan = steering.plan(view)
            val instructions = if (reads) plan.instructions + "\n\n" + UntrustedData.POLICY else plan.instructions
            val base = listOf<ChatMessage>(SystemMessage.from(instructions)) + history
            val request = ChatRequest.builder()
                .messages(buildList { addAll(base); addAll(notes); addAll(plan.notes) })
                .toolSpecifications(plan.tools.map { it.specification() })
                .apply { if (view.last) toolChoice(ToolChoice.NONE) }
                .build()
            val first = ask(step, request)
            // A reply with no text, no tool calls and no length cut is asked once more with the
            // same request; a second empty reply is kept and ends the turn as EMPTY.
            val response = if (empty(first)) ask(step, request) else first
            val reply = response.aiMessage()
            // A reply cut by the length limit drops its tool calls, since their arguments may be
            // incomplete, and ends the turn as TRUNCATED.
            val cut = response.finishReason() == FinishReason.LENGTH
            val calls = if (cut) {
                emptyList()
            } else {
                // A missing or blank call id is replaced with one built from step and position,
                // e.g. call_2_0 for the first call of step 2, so every result can be matched to
                // its call.
                reply.toolExecutionRequests().orEmpty().mapIndexed { i, call ->
                    TurnCall(call.id()?.ifBlank { null } ?: "call_${step}_$i", call.name(), call.arguments() ?: "{}")
                }
            }
            val said = reply.text().orEmpty().trim()
            // A model without thinking may throw here; that is shown as no thinking.
            runCatching { reply.thinking() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { watch(SessionStep(SessionStep.THINKING, it, round = step)) }
            // On the last step any calls go unanswered and the turn ends with what was said.
            if (calls.isNotEmpty() && !view.last) {
                // Calls that only close the turn, with words beside them: answer them and end
                // with the words.
                if (said.isNotEmpty() && calls.all { byName[it.name]?.let(closing) == true }) {
                    answered(calls, plan, step)
                    return TurnEnd(TurnEnd.Kind.ANSWERED, said)
                }
                // The model's message goes into notes before the tool results so the next request
                // shows each call before its answer.
                notes += reply
                if (said.isNotEmpty()) watch(SessionStep(SessionStep.SAID, said, round = step))
                notes += answered(calls, plan, step)
                // The steering hears of the calls only after they are answered, before the next
                // step is planned.
                steering.stepped(calls)
                step += 1
                continue
            }
            // Reached on the last step or when the model made no calls; calls made on the last
            // step count as asked=false and end as OUT_OF_STEPS when nothing was said.
            return end(said, cut, calls.isEmpty(), base, step)
        }
    }

    /**
     * Reports each call to [watch] in the order the model gave them, then answers them: one by
     * one, or side by side where [together] allows it.
     */
    private suspend fun answered(calls: List<TurnCall>, plan: TurnPlan, step: Int): List<ToolExecutionResultMessage> {
        for (call in calls) {
            watch(SessionStep(SessionStep.TOOL, call.arguments, tool = call.name, round = step, id = call.id))
        }
        val results = mutableListOf<ToolExecutionResultMessage>()
        AnswerRound(calls, this, plan, step, results).execute()
        return results
    }

    /**
     * Closes a turn that has no words yet: the steering may compose messages for one more model
     * call, whose text becomes the answer.
     */
    private suspend fun end(
        said: String,
        truncated: Boolean,
        asked: Boolean,
        base: List<ChatMessage>,
        round: Int,
    ): TurnEnd {
        if (truncated) return TurnEnd(TurnEnd.Kind.TRUNCATED, said)
        if (said.isNotEmpty()) return TurnEnd(TurnEnd.Kind.ANSWERED, said)
        // The composing call is made with the next round number, so a streaming sink for that
        // round receives it.
        val composed = steering.composing(base)?.let { messages ->
            ask(round + 1, ChatRequest.builder().messages(messages).build())
                .aiMessage().text()?.trim()?.ifBlank { null }
        }
        return when {
            composed != null -> TurnEnd(TurnEnd.Kind.COMPOSED, composed)
            asked -> TurnEnd(TurnEnd.Kind.EMPTY, "")
            else -> TurnEnd(TurnEnd.Kind.OUT_OF_STEPS, "")
        }
    }

    /**
     * The answer the model goes on to, and whether the tool ran to give it — `false` when the call
     * was settled without running.
     */
    internal suspend fun answer(call: TurnCall, plan: TurnPlan): Pair<ToolResult, Boolean> {
        settled(call, plan)?.let { return it to false }
        val tool = byName.getValue(call.name)
        // The non-null assertion holds because settled returned null, which only happens after
        // arguments parsed to an object.
        return run(tool, ToolCall(call.id, call.name, arguments(call)!!)) to true
    }

    /**
     * The answer a call settles for without running, or null when it may be run.
     */
    private suspend fun settled(call: TurnCall, plan: TurnPlan): ToolResult? {
        // This name is answered as unreadable before any lookup, even if a tool were registered
        // under it.
        if (call.name == ToolTags.UNREADABLE) return ToolOutcomes.unreadable()
        val tool = byName[call.name] ?: return steering.unknown(call, tools.map { it.name })
        val asking = arguments(call) ?: return steering.unreadable(call)
        return when (val judged = try {
            admission.admit(ToolCall(call.id, call.name, asking), tool)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failing admission is this call's answer, not the end of the turn.
            return ToolResult.failed("${tool.name} could not be checked: ${reason(e)}")
        }) {
            // An admitted call of a tool the step did not offer is answered by the steering
            // instead of running.
            AdmissionDecision.Admit -> if (plan.tools.none { it.name == tool.name }) steering.unoffered(call) else null
            is AdmissionDecision.Refuse -> ToolResult.refused("Refused: ${judged.reason}")
            is AdmissionDecision.Answer -> judged.result
        }
    }

    private fun arguments(call: TurnCall): JsonNode? =
        runCatching {
            // Blank arguments count as an empty object; anything that is not a JSON object, like
            // an array or a number, is unreadable.
            Json.mapper.readTree(call.arguments.ifBlank { "{}" })
        }.getOrNull()?.takeIf { it.isObject }

    /**
     * The calls from [index] on that may be answered side by side: calls of tools that allow it,
     * with readable arguments not seen before in the run, and that nothing settles first. A call
     * that ends the span by settling has its answer put in [judged].
     */
    internal suspend fun beside(index: Int, calls: List<TurnCall>, plan: TurnPlan, judged: MutableMap<Int, ToolResult>): List<Pair<Int, ToolCall>> {
        val span = mutableListOf<Pair<Int, ToolCall>>()
        val asked = mutableSetOf<String>()
        for (j in index until calls.size) {
            val call = calls[j]
            val tool = byName[call.name] ?: break
            if (!together(tool)) break
            val asking = arguments(call) ?: break
            // A repeated tool and argument pair ends the span, so two identical calls never run
            // side by side; the second is then answered on its own.
            if (!asked.add("${tool.name}:$asking")) break
            // Calls that settle without running (refused, unknown, unoffered) end the span; their
            // answer is kept in judged, so admission is asked once for each call.
            val answer = settled(call, plan)
            if (answer != null) { judged[j] = answer; break }
            span += j to ToolCall(call.id, call.name, asking)
        }
        return span
    }

    /** Runs the call, turning a timeout, a refusal or a failure into its answer. */
    internal suspend fun run(tool: AgentTool, call: ToolCall): ToolResult {
        val budget = tool.timeoutMillis ?: toolMillis
        return try {
            // Only this timeout is turned into an answer; the TimeoutCancellationException branch
            // must stay ahead of the CancellationException one, or every timeout would end the
            // turn.
            withTimeout(budget.toDuration(DurationUnit.MILLISECONDS)) { tool.call(call) }
        } catch (e: TimeoutCancellationException) {
            // The tool's own limit ran out; cancellation from outside is rethrown below.
            ToolOutcomes.timedOut(tool, budget)
        } catch (e: CancellationException) {
            // Outside cancellation is rethrown so the turn stops instead of being recorded as a
            // tool failure.
            throw e
        } catch (e: SessionRefusal) {
            // A session gate refused; the call is answered as refused.
            ToolResult.refused("Refused: ${e.message}")
        } catch (e: Exception) {
            // One tool's defect is an answer, not the end of the turn.
            ToolOutcomes.threw(tool, reason(e))
        }
    }

    /** Asks the model, streaming to the round's sink when there is one. */
    private suspend fun ask(step: Int, request: ChatRequest): ChatResponse {
        val sink = words?.invoke(step) ?: return models.chat(purpose, request, turnId)
        // The job is captured outside withContext so the stream checks cancellation of the turn's
        // own coroutine.
        val job = currentCoroutineContext().job
        // StreamRestart in the context lets the provider tell the sink to start over when it
        // restarts the stream.
        return withContext(StreamRestart(sink::restart)) {
            models.stream(purpose, request, turnId, { job.isCancelled }, sink::add)
        }.also { sink.close() }
    }

    private fun empty(response: ChatResponse): Boolean =
        response.aiMessage().text().isNullOrBlank() &&
            response.aiMessage().toolExecutionRequests().isNullOrEmpty() &&
            response.finishReason() != FinishReason.LENGTH

    /** The first line of the exception's message, or else its class name. */
    private fun reason(e: Exception): String =
        e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName.orEmpty()

    companion object {
        /** Default limit for one tool call, in milliseconds. */
        const val TOOL_MILLIS = 60_000L
    }
}
