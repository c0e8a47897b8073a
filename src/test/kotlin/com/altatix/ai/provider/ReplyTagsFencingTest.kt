/*
 * Tests the text-based tool protocol in ToolTags and several helpers that fence or trim model
 * input. ToolTags.flatten turns a chat request into a system text, a prompt and media, writing the
 * tools as a Markdown list and earlier calls inside tool_calls tags. ToolTags.parse reads a reply
 * back into text and tool requests, and ToolTags.Filter removes think and tool_calls blocks from
 * streamed chunks as they arrive. The last tests cover ModelJson, LiveContext fencing under a
 * budget, the RunawayGuard line cut and ToolCallIds minting.
 */
package com.altatix.ai.provider

import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.ai.agent.ToolCallIds
import com.altatix.ai.session.LiveBlock
import com.altatix.ai.session.LiveContext
import com.altatix.ai.session.RunawayGuard
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ReplyTagsFencingTest {

    private fun call(name: String, arguments: String, id: String? = null) = ToolExecutionRequest.builder().id(id).name(name).arguments(arguments).build()

    /**
     * Reduces a parse result to its text plus name and arguments pairs, leaving ids out so results
     * compare as plain values.
     */
    private fun parsed(reply: String) = ToolTags.parse(reply).let { it.text to it.requests.map { r -> r.name() to r.arguments() } }

    /**
     * Feeds the chunks in order and then calls finish, which flushes any text still held back.
     */
    private fun filtered(vararg chunks: String) = buildString { ToolTags.Filter { append(it) }.apply { chunks.forEach(::feed); finish() } }

    @Test
    fun `a request with tools flattens to text and a reply's tags parse back out`() {
        val look = ToolSpecification.builder().name("look").description("Reads  a\nfile.")
            .parameters(JsonObjectSchema.builder().addStringProperty("q").build()).build()
        val image = ImageContent.from("aGk=", "image/png")
        val request = ChatRequest.builder().messages(
            SystemMessage.from("Be brief."),
            UserMessage.from(TextContent.from("What is a?"), image),
            AiMessage.from(call("look", """{"q":"a"}""", "1")),
            ToolExecutionResultMessage.from("1", "look", "a = 1"),
        ).toolSpecifications(look).build()
        val flat = ToolTags.flatten(request)
        // Runs of whitespace in a description collapse to single spaces, and each tool's
        // parameters follow on an indented line.
        assertTrue(flat.system.startsWith("Be brief.\n\n## Tools\n") && "- look: Reads a file.\n  parameters: {" in flat.system, flat.system)
        // Each message becomes a bracketed role heading followed by its text; the image stays out
        // of the prompt and is returned in media.
        assertTrue("[user]\nWhat is a?\n\n[assistant]\n<tool_calls>[{\"name\":\"look\",\"arguments\":{\"q\":\"a\"}}]</tool_calls>\n\n[tool result: look]\na = 1" in flat.prompt, flat.prompt)
        assertEquals(listOf(image), flat.media)

        // The think block is dropped, and the tool_calls array becomes requests whose arguments
        // are written back as compact JSON.
        assertEquals(
            "Sure." to listOf("look" to """{"q":1}"""),
            parsed("""Sure.<think>Which file?</think><tool_calls>[{"name":"look","arguments":{"q":1}}]</tool_calls>"""),
        )
    }

    @Test
    fun `flatten sends a lone message bare and forbids calls when the choice is none`() {
        val alone = ToolTags.flatten(ChatRequest.builder().messages(SystemMessage.from("S."), UserMessage.from("Hi")).build())
        // One system and one user message are passed through unchanged, with no transcript
        // headings.
        assertEquals(ToolTags.Flat("S.", "Hi"), alone)
        val none = ToolTags.flatten(
            ChatRequest.builder().messages(UserMessage.from("Hi")).toolSpecifications(ToolSpecification.builder().name("look").build()).toolChoice(ToolChoice.NONE).build(),
        )
        // With ToolChoice.NONE the tools section forbids calls and leaves out the tool names.
        assertTrue(none.system.startsWith("## Tools\nNo tools may be called in this reply.") && "look" !in none.system, none.system)
        assertTrue(none.prompt.startsWith("The conversation so far"))
    }

    @Test
    fun `parse keeps code spans and fenced think tags as text, reads each call on its own, and runs an open block to the end`() {
        assertEquals("Use `<tool_calls>` to call." to emptyList(), parsed("Use `<tool_calls>` to call."))
        assertEquals("```\n<think>x</think>\n```" to emptyList(), parsed("```\n<think>x</think>\n```"))
        // A fenced json body and a tool_calls wrapper object are both read. Both args and a
        // parameters string become arguments, and an entry with no name becomes an UNREADABLE call
        // that keeps the JSON as written.
        val (text, calls) = parsed("""Go <tool_calls>```json
            {"tool_calls":[{"name":"a","args":{"x":1}},{"name":"b","parameters":"{\"y\":2}"},{"oops":1}]}
            ```</tool_calls> on <think>never closed""")
        // The removed blocks leave the spaces around them, so two spaces remain; the unclosed
        // think block takes in the rest, and the text is trimmed at the end.
        assertEquals("Go  on", text)
        assertEquals(listOf("a" to """{"x":1}""", "b" to """{"y":2}""", ToolTags.UNREADABLE to """{"written":"{\"oops\":1}"}"""), calls)
        // A tool_calls block without its closing tag runs to the end of the reply, and a call with
        // no arguments gets an empty object.
        assertEquals("Cut" to listOf("a" to "{}"), parsed("""Cut <tool_calls>[{"name":"a"}]"""))
        // Arguments that do not parse as JSON give one UNREADABLE call, holding the raw text under
        // written.
        assertEquals("" to listOf(ToolTags.UNREADABLE to """{"written":"[{\"name\":"}"""), parsed("""<tool_calls>[{"name": </tool_calls>"""))
    }

    @Test
    fun `the streaming filter never shows a tag split across chunks and leaves code spans alone`() {
        // A partial tag at the end of a chunk is held back until the next chunk shows whether it
        // completes a tag; tags inside backticks stay visible.
        assertEquals("Hi  there `<think>` ok ", filtered("Hi <thi", "nk>secret</th", "ink> there `<think>` ok <tool_", "calls>[{\"name\":\"a\"}]</tool_calls>"))
        assertEquals("```\n<think>shown</think>\n```\nEnd", filtered("```\n<think>shown</th", "ink>\n```\nEnd<think>hidden, never closed"))
        // An unfinished tag prefix still held at finish is shown as text.
        assertEquals("a <thi", filtered("a <thi"))
    }

    @Test
    fun `ModelJson finds the object inside a reply`() {
        assertEquals("""{"a": {"b": 1}}""", ModelJson.objectIn("""Here: {} then {"a": {"b": 1}} and }"""))
        assertEquals("""{"a": } }""", ModelJson.objectIn("""x {"a": } }"""))
        // A brace with no closing brace after it yields null.
        assertNull(ModelJson.objectIn("no object } {"))
        // read also looks inside a code fence and returns only JSON objects, so an array gives
        // null.
        assertEquals(1, ModelJson.read("```json\n{\"a\": 1}\n```")?.get("a")?.asInt())
        assertNull(ModelJson.read("[1, 2]"))
    }

    @Test
    fun `live context drops the highest numbered blocks past its budget and fences the rest`() = runBlocking {
        val budget = LiveBlock("Budget", "b".repeat(30), 0)
        val skills = LiveBlock("Skills", "s".repeat(30), 10)
        val page = LiveBlock("Page", "p".repeat(400), 50)
        val dropped = mutableListOf<LiveBlock>()
        // Page has the highest number, so it is the block dropped and passed to the callback. The
        // blank Empty block is left out without being reported, and the kept blocks appear in
        // number order.
        val live = LiveContext.fence(listOf(page, LiveBlock("Empty", " ", 1), skills, budget), 30) { dropped += it }
        assertEquals(listOf(page), dropped)
        val body = "## Budget\n${budget.text}\n\n## Skills\n${skills.text}\n\n(Left out to fit: Page.)"
        assertTrue(live.endsWith("\n" + UntrustedData.fence(body, LiveContext.SOURCE)), live)
        // A single block is kept even when it alone exceeds the budget.
        assertTrue(page.text in LiveContext.fence(listOf(page), 1))
    }

    @Test
    fun `the runaway guard cuts after the last whole line that fits`() {
        assertEquals("abcd\nefgh\n[Not shown: line 3 of 3 (2 characters): this passed the 10-character guard. Narrow it.]", RunawayGuard.lines("abcd\nefgh\nij", 10, " Narrow it. "))
        // Even the first line passes 5, so both lines are cut; 12 characters plus the newline plus
        // 1 gives the 14 reported.
        assertEquals("[Not shown: lines 1–2 of 2 (14 characters): this passed the 5-character guard. N]", RunawayGuard.lines("abcdefghijkl\nx", 5, "N"))
        assertEquals("short", RunawayGuard.lines("short", 5, "N"))
    }

    @Test
    fun `tool call ids are minted for missing ones without clashing`() {
        val whole = AiMessage.from(call("a", "{}", "x"))
        // A message whose calls all have ids comes back as the same instance.
        assertSame(whole, ToolCallIds.named(whole, 2))
        // Missing or blank ids become call_2_ plus the call's zero-based position, and a minted id
        // that clashes with an existing one gets a further _1 suffix.
        val named = ToolCallIds.named(AiMessage.from("Said.", listOf(call("a", "{}", "call_2_1"), call("b", "{}"), call("c", "{}", " "), call("d", "{}"))), 2)
        assertEquals("Said.", named.text())
        assertEquals(listOf("call_2_1", "call_2_1_1", "call_2_2", "call_2_3"), named.toolExecutionRequests().map { it.id() })
    }
}
