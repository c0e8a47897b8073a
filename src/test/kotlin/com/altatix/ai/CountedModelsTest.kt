/*
 * Checks that CountedModels passes one ModelUse per successful chat or stream call to the callback
 * it wraps. Each use is tagged with the call's purpose and the wrapped settings' model. A call
 * that throws is not reported, and counting goes on for a model picked through choosing.
 */
package com.altatix.ai

import com.altatix.ai.ScriptedModels.Companion.say
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class CountedModelsTest {

    private val request = ChatRequest.builder().messages(UserMessage.from("hi")).build()

    private fun scripted(model: String, vararg replies: Any) =
        ScriptedModels(*replies, settings = AiSettings(apiKey = "k", keySource = "test", model = model))

    @Test
    fun `each call that returns is reported with its purpose, the settings' model and its tokens`() = runBlocking {
        val uses = mutableListOf<ModelUse>()
        // ScriptedModels gives as input tokens the word count of the reply text and as output
        // tokens the tool calls plus one. So "one two three" yields 3 and 1, and "four five"
        // yields 2 and 1. Millis is zeroed before comparing because timing varies.
        val counted = CountedModels(scripted("main-model", say("one two three"), say("four five")), uses::add)

        counted.chat("annotate", request)
        counted.stream("turn", request) {}

        assertEquals(
            listOf(ModelUse("annotate", "main-model", 0, 3, 1), ModelUse("turn", "main-model", 0, 2, 1)),
            uses.map { it.copy(millis = 0) },
        )
    }

    @Test
    fun `a failed call is not reported, and counting goes on under a choice`() = runBlocking {
        val uses = mutableListOf<ModelUse>()
        val slow = scripted("light-model", say("a b"))
        // light waits 30 ms before delegating, so the recorded millis of the "quick" call must be
        // at least 30. This shows the timing covers the chosen model's call.
        val light = object : AiModels by slow {
            override suspend fun chat(purpose: String, request: ChatRequest, turnId: String?) =
                delay(30).let { slow.chat(purpose, request, turnId) }
        }
        // base throws on its only scripted reply. It chooses light for "light-model" and returns
        // itself for every other choice.
        val base = object : AiModels by scripted("main-model", IllegalStateException("down")) {
            override fun choosing(choice: ModelChoice): AiModels = if (choice.model == "light-model") light else this
        }
        val counted = CountedModels(base, uses::add)

        assertFailsWith<IllegalStateException> { counted.chat("annotate", request) }
        // Choosing NONE returns the very same CountedModels rather than a new wrapper.
        assertSame(counted, counted.choosing(ModelChoice.NONE))
        counted.choosing(ModelChoice("light-model")).chat("quick", request)

        assertEquals(listOf("quick" to "light-model"), uses.map { it.purpose to it.model })
        assertTrue(uses[0].millis >= 30)
    }
}
