/*
 * Runs TurnLoop against ScriptedModels, which replays scripted replies and keeps every ChatRequest
 * it got in asked, so asked[n] is what the loop sent in round n. Tools are SessionTools that log
 * their name into ran before answering. The steering plans every step with the same prompt and
 * offered tools and logs the TurnStep into planned. The loop helper wires in the number of rounds,
 * a fixed together flag, the tool timeout, the streamed words and a watch callback, and treats any
 * call named close as closing. Tool results are read back from the ToolExecutionResultMessages of
 * the next request.
 */
package com.altatix.ai.turn

import com.altatix.ai.AiModels
import com.altatix.ai.ScriptedModels
import com.altatix.ai.ScriptedModels.Companion.calling
import com.altatix.ai.ScriptedModels.Companion.say
import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.provider.StreamRestart
import com.altatix.ai.session.SessionStep
import com.altatix.ai.session.SessionTool
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.output.FinishReason
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class TurnLoopTest {

    private val ran = mutableListOf<String>()
    private val planned = mutableListOf<TurnStep>()

    /**
     * A tool's default answer is "<name> read"; tools are untrusted unless a test says otherwise.
     */
    private fun tool(name: String, trusted: Boolean = false, answer: suspend () -> String = { "$name read" }) =
        SessionTool(name, "The $name tool.", trusted = trusted) { ran += name; answer() }

    /**
     * open so a test can override told or composing; inner so that plan can add to planned.
     */
    private open inner class Steering(private val offered: List<AgentTool>) : TurnSteering {
        override suspend fun plan(step: TurnStep): TurnPlan = TurnPlan("Answer.", offered).also { planned += step }
    }

    private fun loop(models: AiModels, tools: List<AgentTool>, rounds: Int = 3, steering: TurnSteering = Steering(tools), together: Boolean = false, toolMillis: Long = 2_000, words: ((Int) -> StreamedWords?)? = null, watch: suspend (SessionStep) -> Unit = {}) =
        TurnLoop(models, "turn", tools, steering, rounds, words = words, watch = watch, toolMillis = toolMillis, together = { together }, closing = { it.name == "close" })

    /**
     * Every run starts from the single user message "What is a?".
     */
    private fun run(loop: TurnLoop) = runBlocking { loop.run(listOf(UserMessage.from("What is a?"))) }

    private fun results(request: ChatRequest) = request.messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }

    @Test
    fun `a turn asks the model, answers its calls and ends with its answer`() {
        val models = ScriptedModels(calling("look" to "{}"), say("It is a."))
        val steps = mutableListOf<SessionStep>()
        val end = run(loop(models, listOf(tool("look")), watch = { steps += it }))
        assertEquals(TurnEnd(TurnEnd.Kind.ANSWERED, "It is a."), end)
        // The watch sees one tool step and then one result step.
        assertEquals(listOf("tool", "result"), steps.map { it.kind })
        // The system message that opens the first request carries the untrusted-data policy.
        assertTrue(UntrustedData.POLICY in (models.asked[0].messages()[0] as SystemMessage).text())
        // An untrusted tool's output comes back fenced, with "tool:look" as its source.
        assertEquals(listOf(UntrustedData.fence("look read", "tool:look")), results(models.asked[1]))
        // One plan per round, numbered from 0.
        assertEquals(listOf(0, 1), planned.map { it.round })
    }

    @Test
    fun `calls are answered in the model's order, side by side where together allows`() {
        val second = CompletableDeferred<Unit>()
        val models = ScriptedModels(calling("first" to "{}", "second" to "{}"), say("Both."))
        // first waits until second has run, so done one after the other, first would hang until
        // the 2 s timeout and come back as a failure; both results arriving, in the model's order,
        // show they ran side by side. The tools are trusted, so the results are not fenced.
        val tools = listOf(tool("first", trusted = true) { second.await(); "first read" }, tool("second", trusted = true) { second.complete(Unit); "second read" })
        run(loop(models, tools, together = true))
        assertEquals(listOf("first read", "second read"), results(models.asked[1]))
    }

    @Test
    fun `the steering rewords results and answers unknown, unreadable and unoffered calls`() {
        val look = tool("look")
        val steering = object : Steering(listOf(look)) {
            // Only results of tools that ran are reworded; refusals pass through unchanged.
            override suspend fun told(call: TurnCall, result: ToolResult, ran: Boolean) = if (ran) "told: ${result.text}" else result.text
        }
        // ghost does not exist, "[1]" is not a JSON object, hidden is a tool but the steering
        // offers only look, and the last call is valid.
        val models = ScriptedModels(calling("ghost" to "{}", "look" to "[1]", "hidden" to "{}", "look" to "{}"), say("Done."))
        run(loop(models, listOf(look, tool("hidden")), steering = steering))
        assertEquals(
            listOf(
                "There is no tool named ghost. Use one of: look, hidden.",
                "The arguments were not a JSON object: call look again with one.",
                "hidden is not offered in this step, so it was not run.",
                UntrustedData.fence("told: look read", "tool:look"),
            ),
            results(models.asked[1]),
        )
        // Only the last call reached a tool.
        assertEquals(listOf("look"), ran)
    }

    @Test
    fun `a turn ends as its last step, a cut, an empty reply, a composed answer or a closing call says`() {
        val outOfSteps = ScriptedModels(calling("look" to "{}"))
        // With one round, that round is the last: the request asks for no tool calls, the scripted
        // call is not run, and the turn ends OUT_OF_STEPS with no text.
        assertEquals(TurnEnd(TurnEnd.Kind.OUT_OF_STEPS, ""), run(loop(outOfSteps, listOf(tool("look")), rounds = 1)))
        assertEquals(ToolChoice.NONE, outOfSteps.asked.single().toolChoice())
        assertEquals(true, planned.single().last)
        assertEquals(emptyList(), ran)

        // A reply cut off by LENGTH in the middle of a call ends TRUNCATED with its partial text,
        // and the broken call is not run.
        assertEquals(TurnEnd(TurnEnd.Kind.TRUNCATED, "Half"), run(loop(ScriptedModels(say("Half", "look" to "{", finish = FinishReason.LENGTH)), listOf(tool("look")))))
        assertEquals(emptyList(), ran)

        val empty = ScriptedModels(say(null), say(null))
        assertEquals(TurnEnd(TurnEnd.Kind.EMPTY, ""), run(loop(empty, emptyList())))
        // After an empty reply the loop asks once more, and a second empty reply ends the turn as
        // EMPTY.
        assertEquals(2, empty.asked.size)

        val composer = object : Steering(emptyList()) {
            override suspend fun composing(base: List<ChatMessage>) = base + UserMessage.from("Answer in one line.")
        }
        // With a composer, a third request follows the two empty replies, built from composing's
        // messages, and its text ends the turn as COMPOSED.
        assertEquals(TurnEnd(TurnEnd.Kind.COMPOSED, "In one line."), run(loop(ScriptedModels(say(null), say(null), say("In one line.")), emptyList(), steering = composer)))

        val closing = ScriptedModels(say("Closed.", "close" to "{}"))
        // A reply with text that also calls close runs the tool, and the turn ends ANSWERED with
        // that text.
        assertEquals(TurnEnd(TurnEnd.Kind.ANSWERED, "Closed."), run(loop(closing, listOf(tool("close")))))
        assertEquals(listOf("close"), ran)
    }

    @Test
    fun `a tool that times out or throws is answered and the turn goes on`() {
        val models = ScriptedModels(calling("slow" to "{}", "broken" to "{}"), say("Anyway."))
        val tools = listOf(tool("slow", trusted = true) { delay(10_000); "late" }, tool("broken", trusted = true) { error("kaput") })
        // toolMillis = 100 cuts off the 10 s delay; the timeout shows in whole seconds, so 100 ms
        // reads "0 s".
        assertEquals(TurnEnd(TurnEnd.Kind.ANSWERED, "Anyway."), run(loop(models, tools, toolMillis = 100)))
        val (slow, broken) = results(models.asked[1])
        assertTrue(slow.startsWith("FAILED: slow took longer than 0 s"), slow)
        // A thrown error becomes "FAILED: name: message", unfenced because the tool is trusted.
        assertEquals("FAILED: broken: kaput", broken)
    }

    @Test
    fun `streaming goes to the round's words, which a stream restart starts over`() {
        val scripted = ScriptedModels(say("Draft that fails."), say("It is a."))
        var restarted = false
        // A model that shows some words, then restarts its stream once, the way a provider retries.
        val models = object : AiModels by scripted {
            override suspend fun stream(purpose: String, request: ChatRequest, turnId: String?, cancelled: () -> Boolean, onText: (String) -> Unit) =
                if (restarted) scripted.stream(purpose, request, turnId, cancelled, onText)
                else {
                    // The first scripted reply streams its draft, then restart goes through the
                    // StreamRestart that the loop must have put in the coroutine context, and the
                    // second scripted reply streams in its place.
                    scripted.stream(purpose, request, turnId, cancelled, onText)
                    restarted = true
                    currentCoroutineContext()[StreamRestart]!!.restart()
                    scripted.stream(purpose, request, turnId, cancelled, onText)
                }
        }
        val shown = StringBuilder()
        var closed = 0
        // restart clears what has been shown so far, and close counts how often the words were
        // closed.
        val words = object : StreamedWords {
            override fun add(text: String) { shown.append(text) }
            override fun restart() { shown.clear() }
            override fun close() { closed++ }
        }
        assertEquals(TurnEnd(TurnEnd.Kind.ANSWERED, "It is a."), run(loop(models, emptyList(), words = { words })))
        // Only the final reply remains, because the restart wiped the draft.
        assertEquals("It is a.", shown.toString())
        // The round's words are closed exactly once, despite the restart.
        assertEquals(1, closed)
    }
}
