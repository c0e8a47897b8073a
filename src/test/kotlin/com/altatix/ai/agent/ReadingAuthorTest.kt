/*
 * Runs ReadingAuthor.draft against scripted model replies and checks what the draft returns and
 * what its callbacks collect: streamed text, tool reads and model calls. Tool calls from the model
 * go through the shared tools list, and each run is logged into ran. The tests show that the acts
 * tool is refused rather than run, and that a reading which writes nothing falls back to one pass
 * with no tools. They also show that a model failure is raised as AiFailure with code
 * MODEL_FAILED.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.ModelUse
import com.altatix.ai.ScriptedModels
import com.altatix.ai.ScriptedModels.Companion.calling
import com.altatix.ai.ScriptedModels.Companion.say
import com.altatix.ai.session.SessionTool
import dev.langchain4j.data.message.ToolExecutionResultMessage
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ReadingAuthorTest {

    /**
     * The round lambda ignores its third argument and only writes the round number and the joined
     * list.
     */
    private val wording = LoopWording("reading", "writing", "Write it now.") { round, columns, _ -> "Round $round of ${columns.joinToString()}." }
    private val ran = mutableListOf<String>()
    /**
     * poke has acts = true, so the author answers it with a refusal instead of running it, and ran
     * only ever records look.
     */
    private val tools = listOf(
        SessionTool("look", "Reads.") { ran += "look"; "read ${it["q"]}" },
        SessionTool("poke", "Changes.", acts = true) { ran += "poke"; "poked" },
    )

    /**
     * Blocks on the draft and returns its text; callers pass their own lists or builder when they
     * need to inspect what the callbacks received.
     */
    private fun draft(models: ScriptedModels, rounds: Int, reads: MutableList<ToolRead> = mutableListOf(), calls: MutableList<ModelUse> = mutableListOf(), text: StringBuilder = StringBuilder()) =
        runBlocking {
            ReadingAuthor(models, wording = wording).draft(
                AuthorRequest("Explain.", "What does a do?", rounds, tools),
                onText = { text.append(it) }, onRead = { reads += it }, onCall = { calls += it },
            )
        }

    @Test
    fun `an investigating request reads through its tools, then writes`() {
        val models = ScriptedModels(
            say("Let me look.", "look" to """{"q":1}""", "look" to """{"q":2}""", "poke" to "{}"),
            say("a adds numbers."),
        )
        val reads = mutableListOf<ToolRead>()
        val calls = mutableListOf<ModelUse>()
        assertEquals("a adds numbers.", draft(models, 3, reads, calls))
        // Only the first read carries the text the model said alongside its calls; the second read
        // has none.
        assertEquals(listOf(ToolRead("look", """{"q":1}""", "Let me look."), ToolRead("look", """{"q":2}""")), reads)
        assertEquals(listOf("look", "look"), ran)
        assertEquals(2, calls.size)
        // The second request holds the tool results from round one, and the last of them answers
        // poke, so it must be the refusal.
        val refused = models.asked[1].messages().filterIsInstance<ToolExecutionResultMessage>().last().text()
        assertTrue("Refused: an author only reads" in refused, refused)
    }

    @Test
    fun `a plain request or a reading that writes nothing gets one plain pass`() {
        val plain = ScriptedModels(say("Plain answer."))
        val text = StringBuilder()
        assertEquals("Plain answer.", draft(plain, 1, text = text))
        assertEquals("Plain answer.", text.toString())
        assertTrue(plain.asked.single().toolSpecifications().isEmpty())

        // Two tool rounds and then a blank reply count as writing nothing, so a fourth request is
        // made without tool specifications to get a plain answer.
        val empty = ScriptedModels(calling("look" to "{}"), calling("done" to "{}"), say(" "), say("Plain after all."))
        assertEquals("Plain after all.", draft(empty, 3))
        assertTrue(empty.asked[3].toolSpecifications().isEmpty())
    }

    @Test
    fun `a model failure is raised as AiFailure`() {
        val failure = assertFailsWith<AiFailure> { draft(ScriptedModels(AiFailure("DOWN", "the model is down")), 3) }
        assertEquals("MODEL_FAILED", failure.code)
        assertTrue("the model is down" in failure.message, failure.message)
    }
}
