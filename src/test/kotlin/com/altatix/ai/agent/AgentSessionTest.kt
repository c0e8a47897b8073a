/*
 * Drives sessions built with the agent builder against ScriptedModels. The tests check how a run
 * ends, what it refuses, and what each later request carries. Tools made by tool() add their name
 * to ran when they execute, so ran shows which calls really ran rather than being refused or
 * answered elsewhere. models.asked[n] is the n-th request, so results(models.asked[1]) holds the
 * answers to the first reply's calls.
 */
package com.altatix.ai.agent

import com.altatix.ai.ScriptedModels
import com.altatix.ai.ScriptedModels.Companion.calling
import com.altatix.ai.ScriptedModels.Companion.say
import com.altatix.ai.session.SavedResults
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionStep
import com.altatix.ai.session.SessionTool
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AgentSessionTest {

    @TempDir
    lateinit var dir: Path

    /**
     * JUnit makes a new instance per test, so ran starts empty in each test but gathers across the
     * runs within one test.
     */
    private val ran = mutableListOf<String>()

    private fun tool(name: String, acts: Boolean = false, cacheable: Boolean = false, ends: Boolean = false, answer: suspend () -> String = { "$name read" }) =
        SessionTool(name, "The $name tool.", acts = acts, cacheable = cacheable, ends = ends) { ran += name; answer() }

    /**
     * The defaults leave rounds, actions and time ample and the read limits at Int.MAX_VALUE, so
     * each test tightens only the limit it checks.
     */
    private fun budget(rounds: Int = 10, actions: Int = 10, millis: Long = 60_000, readChars: Int = Int.MAX_VALUE, readsPerStep: Int = Int.MAX_VALUE) =
        SessionBudget(actions, rounds, millis, toolMillis = 5_000, readChars = readChars, readsPerStep = readsPerStep)

    private fun results(request: ChatRequest) = request.messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }

    /**
     * Non-user messages are rendered with toString, so text() can be searched for tool arguments
     * and summaries.
     */
    private fun ChatRequest.text() = messages().joinToString("\n") { if (it is UserMessage) it.singleText() else it.toString() }

    @Test
    fun `a session asks the model, runs its tools and ends on done`() = runBlocking {
        // One reply carries thinking, text and a tool call, which gives the steps thinking, said,
        // tool and result. The done call then adds tool and result.
        val thought = ChatResponse.builder().aiMessage(
            AiMessage.builder().thinking("Where is it?").text("Looking.").toolExecutionRequests(calling("look" to """{"q":"a"}""").aiMessage().toolExecutionRequests()).build(),
        ).build()
        val models = ScriptedModels(thought, calling("done" to """{"summary":"Covered a."}"""))
        val steps = mutableListOf<SessionStep>()
        val end = agent("reader", models) {
            instructions("Read.")
            tools(tool("look"))
            budget(budget())
        }.run("Find a.", watch = { steps += it })

        assertEquals("done" to "Covered a.", end.reason to end.summary)
        assertEquals(listOf("thinking", "said", "tool", "result", "tool", "result"), steps.map { it.kind })
        assertEquals(listOf("look"), ran)
        // The read's result reaches the next request, fenced as untrusted data.
        val result = results(models.asked[1]).single()
        assertTrue(result.startsWith("<untrusted") && "look read" in result, result)
    }

    @Test
    fun `done waits for finish to agree while many rounds are left`() = runBlocking {
        val models = ScriptedModels(calling("done" to "{}"), calling("done" to """{"summary":"All."}"""))
        // finish returns a reason first and null second. The first done is refused with that
        // reason, and the second ends the run in round 2.
        val missing = ArrayDeque(listOf("the tests are unread", null))
        val end = agent("a", models) { instructions("Go."); budget(budget()) }
            .run("Go.", finish = { missing.removeFirst() })
        assertEquals(listOf("Refused: not done yet. the tests are unread"), results(models.asked[1]))
        assertEquals("done" to "All.", end.reason to end.summary)
        assertEquals(2, end.rounds)

        // Near the end of the rounds, finish is no longer asked.
        var asked = 0
        // With only 3 rounds the done in round 1 is accepted without asking finish, and the empty
        // summary becomes "Done.".
        val late = agent("a", ScriptedModels(calling("done" to "{}"))) { instructions("Go."); budget(budget(rounds = 3)) }
            .run("Go.", finish = { asked++; "never" })
        assertEquals("done" to "Done.", late.reason to late.summary)
        assertEquals(0, asked)
    }

    @Test
    fun `an ending tool, an answer in answers mode and two quiet replies end the session`() = runBlocking {
        val steps = mutableListOf<SessionStep>()
        // reply ends the session, so look in the same reply is not run, and its result step says
        // why.
        val turn = agent("a", ScriptedModels(calling("reply" to "{}", "look" to "{}"))) {
            instructions("Go."); tools(tool("reply", ends = true) { "Here it is." }, tool("look")); budget(budget())
        }.run("Go.", watch = { steps += it })
        assertEquals("turn" to "Here it is.", turn.reason to turn.summary)
        assertEquals(listOf("reply"), ran)
        assertEquals("Not run: the session ended.", steps.last().result?.text)

        // answers() lets a plain text reply end the session with reason "said".
        val said = agent("a", ScriptedModels(say("The answer."))) { instructions("Go."); budget(budget()); answers() }.run("Go.")
        assertEquals("said" to "The answer.", said.reason to said.summary)

        // Without answers(), a text-only reply earns a nudge to call a tool. A second quiet reply
        // ends the run, with the last text as summary.
        val models = ScriptedModels(say("Hmm."), say("Still thinking."))
        val quiet = agent("a", models) { instructions("Go."); budget(budget()) }.run("Go.")
        assertEquals("quiet" to "Still thinking.", quiet.reason to quiet.summary)
        assertTrue("Go on by calling a tool" in models.asked[1].text())
    }

    @Test
    fun `a spent budget of rounds, time or actions ends the session with a wrap-up summary`() = runBlocking {
        val models = ScriptedModels(calling("look" to "{}"), say("I looked once."))
        // The single round goes to the look call. A wrap-up request follows with ToolChoice.NONE,
        // and its text becomes the summary.
        val rounds = agent("a", models) { instructions("Go."); tools(tool("look")); budget(budget(rounds = 1)) }.run("Go.")
        assertEquals("rounds" to "I looked once.", rounds.reason to rounds.summary)
        assertEquals(ToolChoice.NONE, models.asked[1].toolChoice())

        // millis = 0 spends the time before any round runs.
        val time = agent("a", ScriptedModels(say("No time."))) { instructions("Go."); budget(budget(millis = 0)) }.run("Go.")
        assertEquals("time" to "No time.", time.reason to time.summary)

        // With actions = 1 the first poke runs and the second in the same reply is refused, so
        // actions counts 1.
        val acting = ScriptedModels(calling("poke" to "{}", "poke" to """{"again":true}"""), say("Poked."))
        val actions = agent("a", acting) { instructions("Go."); tools(tool("poke", acts = true)); budget(budget(actions = 1)) }.run("Go.")
        assertEquals("actions" to "Poked.", actions.reason to actions.summary)
        assertEquals(1, actions.actions)
        assertTrue(results(acting.asked[1])[1].startsWith("Refused: the action budget is spent"))
    }

    @Test
    fun `reads past the read characters or the reads per step are refused`() = runBlocking {
        val models = ScriptedModels(calling("look" to "{}"), calling("look" to """{"q":2}"""), calling("done" to "{}"))
        // The first look returns 10 characters, past the 5-character limit, so the second look is
        // refused and ran holds 1.
        agent("a", models) { instructions("Go."); tools(tool("look") { "0123456789" }); budget(budget(readChars = 5)) }.run("Go.")
        assertTrue(results(models.asked[2])[1].startsWith("Refused: the reading budget for this session is spent."))
        assertEquals(1, ran.size)

        val capped = ScriptedModels(calling("look" to "{}", "look" to """{"q":2}"""), calling("done" to "{}"))
        // Two looks in one reply with readsPerStep = 1 means the second is refused. ran reaches 2
        // only because it still holds the earlier run's entry.
        agent("a", capped) { instructions("Go."); tools(tool("look")); budget(budget(readsPerStep = 1)) }.run("Go.")
        assertTrue(results(capped.asked[1])[1].startsWith("Refused: at most 1 reads in one step."))
        assertEquals(2, ran.size)
    }

    @Test
    fun `a skill's tools unlock only after request_skills`() = runBlocking {
        // The replies go in this order. dig is tried before its skill is read, then an unknown
        // skill is asked for. "Deep" then matches skill deep regardless of case, after which dig
        // is offered and runs.
        val models = ScriptedModels(
            calling("dig" to "{}"),
            calling("request_skills" to """{"skills":["nope"]}"""),
            calling("request_skills" to """{"skills":["Deep"]}"""),
            calling("dig" to "{}"),
            calling("done" to "{}"),
        )
        val skill = SessionSkill("deep", "Digging deeper.", "Dig with care.", tools = listOf("dig"))
        agent("a", models) { instructions("Go."); tools(tool("dig")); skills(listOf(skill)); budget(budget()) }.run("Go.")

        // dig is missing from the first request's tool list because its skill is unread.
        assertFalse(models.asked[0].toolSpecifications().any { it.name() == "dig" })
        assertEquals("Refused: dig belongs to a skill not read yet: read it with request_skills first.", results(models.asked[1]).last())
        assertTrue(results(models.asked[2]).last().startsWith("Refused: there is no skill named nope."))
        assertTrue("Dig with care." in results(models.asked[3]).last())
        assertTrue(models.asked[3].toolSpecifications().any { it.name() == "dig" })
        assertEquals(listOf("dig"), ran)
    }

    @Test
    fun `admission gates refuse or answer a call and cacheable reads answer again from memory`() = runBlocking {
        val models = ScriptedModels(
            calling("poke" to "{}", "peek" to "{}", "look" to """{"a":1,"b":2}"""),
            calling("look" to """{"b":2,"a":1}"""),
            calling("done" to "{}"),
        )
        agent("a", models) {
            instructions("Go.")
            tools(tool("poke", acts = true), tool("peek"), tool("look", cacheable = true))
            budget(budget())
            // The gates run in order: the first refuses any acting tool and the second answers
            // peek itself. So neither poke nor peek runs.
            admission { _, tool -> if (tool.effect.acts) AdmissionDecision.Refuse("no acting here") else AdmissionDecision.Admit }
            admission { call, _ -> if (call.name == "peek") AdmissionDecision.Answer(ToolResult.success("from the gate")) else AdmissionDecision.Admit }
        }.run("Go.")
        val (refused, answered) = results(models.asked[1])
        assertTrue("Refused: no acting here" in refused && "from the gate" in answered)
        // look's two argument objects differ only in key order, so the second call is answered
        // from memory and look runs once.
        assertTrue("(The same read earlier in this session, answered again.)" in results(models.asked[2]).last())
        assertEquals(listOf("look"), ran)
    }

    @Test
    fun `parallel reads run together, a cut reply's calls are not run`() = runBlocking {
        val second = CompletableDeferred<Unit>()
        // The second reply ends with LENGTH, so its call is not run and the next request says the
        // reply was cut off.
        val models = ScriptedModels(calling("first" to "{}", "second" to "{}"), say(null, "first" to "{}", finish = FinishReason.LENGTH), calling("done" to "{}"))
        val steps = mutableListOf<SessionStep>()
        agent("a", models) {
            instructions("Go.")
            // The first read can only finish once the second has started beside it.
            tools(tool("first") { second.await(); "first read" }, tool("second") { second.complete(Unit); "second read" })
            budget(budget())
            parallelReads()
        }.run("Go.", watch = { steps += it })
        // first waits for second to start, so both results arrive only if the two reads run at
        // once. Without parallelReads the first read would wait forever.
        assertEquals(listOf("first read", "second read"), steps.filter { it.kind == "result" }.take(2).map { it.result?.text })
        assertEquals(listOf("first", "second"), ran.sorted())
        assertTrue(results(models.asked[2]).last().startsWith("Not run: your reply was cut off"))
    }

    @Test
    fun `read_saved pages a saved result and refuses a path outside its folder`() = runBlocking {
        val saved = SavedResults(dir.resolve("saved"))
        val path = saved.save("tree.txt", (1..5).joinToString("\n") { "line $it" })
        val models = ScriptedModels(
            calling("read_saved" to """{"path":"$path","offset":2,"limit":2}""", "read_saved" to """{"path":"${dir.resolve("saved/../tree.txt")}"}"""),
            calling("done" to "{}"),
        )
        agent("a", models) { instructions("Go."); budget(budget()); saved(saved) }.run("Go.")
        val (page, outside) = results(models.asked[1])
        assertTrue("Lines 2–3 of 5 of $path; truncated: true (read_saved offset=4 for the rest).\nline 2\nline 3" in page, page)
        assertTrue("Refused: " in outside && "is not a saved result of this session." in outside, outside)
    }

    @Test
    fun `a window folds older steps past its soft size and waits for the fold past its hard size`() = runBlocking {
        fun looks() = ScriptedModels(calling("look" to """{"n":1}"""), calling("look" to """{"n":2}"""), calling("look" to """{"n":3}"""), calling("done" to "{}"))
        val early = looks()
        agent("a", early) {
            instructions("Go."); budget(budget()); summarizer { "SUMMARY" }
            tools(tool("look") { yield(); "read" })
            // With the large third size the fold happens beside the next step, so SUMMARY first
            // shows in asked[3]. With window(1, 1, 1) the run waits for the fold, so SUMMARY is
            // already in asked[2].
            window(1, 1, 10_000)
        }.run("Go.")
        assertFalse("SUMMARY" in early.asked[2].text())
        assertTrue("SUMMARY" in early.asked[3].text() && """{"n":1}""" !in early.asked[3].text())

        val waited = looks()
        agent("a", waited) { instructions("Go."); budget(budget()); summarizer { "SUMMARY" }; tools(tool("look")); window(1, 1, 1) }.run("Go.")
        assertTrue("SUMMARY" in waited.asked[2].text() && """{"n":1}""" !in waited.asked[2].text())
    }

    @Test
    fun `a write step writes on the models the agent was built with when it reads on another`() = runBlocking {
        // reader does the reading rounds. writer gets one request with what was read and the write
        // instruction, and its reply becomes end.written.
        val reader = ScriptedModels(calling("look" to "{}"), say("I have read enough."))
        val writer = ScriptedModels(say("The written answer."))
        val end = agent("a", writer) {
            instructions("Go."); tools(tool("look")); budget(budget())
            reading(reader)
            writes("Write it now.")
        }.run("Go.")
        assertEquals("The written answer.", end.written)
        assertEquals(2, reader.asked.size)
        val asked = writer.asked.single().text()
        assertTrue("[What was read before writing]" in asked && "look read" in asked && "Write it now." in asked)
    }

    @Test
    fun `the builder refuses a missing part, clashing names and a reader without a write step`() {
        val models = ScriptedModels()
        val ok: AgentBuilder.() -> Unit = { instructions("Go."); budget(budget()) }
        // Each case must throw IllegalArgumentException. The cases are a blank name, missing or
        // blank instructions, a missing budget and duplicate tool names. A tool named read_saved
        // alongside saved results also fails, as do a tool named done and duplicate skills. So do
        // a skill naming a tool not given and reading without writes.
        fun refused(name: String = "a", block: AgentBuilder.() -> Unit) = assertFailsWith<IllegalArgumentException> { agent(name, models, block) }
        refused(" ", ok)
        refused { budget(budget()) }
        refused { instructions("  ") ; budget(budget()) }
        refused { instructions("Go.") }
        refused { ok(); tools(tool("look"), tool("look")) }
        refused { ok(); tools(tool("read_saved")); saved(SavedResults(dir)) }
        refused { ok(); tools(tool("done")) }
        refused { ok(); skills(listOf(SessionSkill("s", "d", "p"), SessionSkill("s", "d", "p"))) }
        refused { ok(); skills(listOf(SessionSkill("s", "d", "p", tools = listOf("dig")))) }
        refused { ok(); reading(ScriptedModels()) }
    }
}
