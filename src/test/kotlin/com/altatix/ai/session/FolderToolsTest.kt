/*
 * Tests the glob, grep and read_file tools of FileTools over an in-memory map of paths to text,
 * then tests SkillFiles loading. Each call builds a new FileTools from the map's keys and lookups,
 * with a 100-byte limit and an optional page size, picks the one tool with the given name, and
 * returns its text. The onShown callback writes every read range into shown. A refusal is a
 * SessionRefusal, and the tests compare its message.
 */
package com.altatix.ai.session

import com.altatix.ai.Json
import com.altatix.ai.agent.ToolCall
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class FolderToolsTest {

    /**
     * bin/tool.bin holds a NUL byte, and big.txt is "greet " 20 times, 120 characters against
     * maxBytes = 100, so grep skips both files; empty.txt gives the zero-line case.
     */
    private val folder = mapOf(
        "src/a/Main.kt" to "fun main() {\n    println(Util.greet())\n}\n",
        "src/a/Util.kt" to "object Util {\n    fun greet() = \"Hello\"\n}\n",
        "README.md" to "# Greeter\nRun main to greet.\n",
        "bin/tool.bin" to "greet\u0000\u0001",
        "big.txt" to "greet ".repeat(20),
        "empty.txt" to "",
    )

    /**
     * Grows across the calls in one test; only the read_file test checks it.
     */
    private val shown = mutableListOf<Triple<String, Int, Int>>()

    private fun call(name: String, args: String, pageChars: Int = Int.MAX_VALUE): String = runBlocking {
        // single throws if no tool, or more than one tool, has the name.
        val tool = FileTools({ folder.keys.toList() }, { folder[it] }, maxBytes = 100, pageChars = pageChars, onShown = { file, first, last -> shown += Triple(file, first, last) }).all().single { it.name == name }
        tool.call(ToolCall("1", name, Json.mapper.readTree(args))).text
    }

    private fun refused(name: String, args: String): String = assertFailsWith<SessionRefusal> { call(name, args) }.message!!

    @Test
    fun `glob, grep and read_file find, search and read a folder's files`() {
        assertEquals("2 files match **/*.kt.\nsrc/a/Main.kt\nsrc/a/Util.kt", call("glob", """{"pattern":"**/*.kt"}"""))
        // Each grep hit reads as path:line: followed by the whole line, leading spaces included.
        assertEquals("1 lines in 1 files match /println/.\nsrc/a/Main.kt:2:     println(Util.greet())", call("grep", """{"pattern":"println","glob":"**/*.kt"}"""))
        // A leading "./" is dropped, every line is prefixed with its number and a tab, and the
        // range uses an en dash.
        assertEquals("src/a/Util.kt: lines 1–3 of 3.\n1\tobject Util {\n2\t    fun greet() = \"Hello\"\n3\t}", call("read_file", """{"path":"./src/a/Util.kt"}"""))
    }

    @Test
    fun `glob matches a bare name at any depth and refuses a bad pattern`() {
        assertEquals("1 files match Main.kt.\nsrc/a/Main.kt", call("glob", """{"pattern":"Main.kt"}"""))
        assertEquals("1 files match **/README.md.\nREADME.md", call("glob", """{"pattern":"**/README.md"}"""))
        assertTrue(refused("glob", """{"pattern":"src/[a"}""").startsWith("src/[a is not a glob: "))
        assertEquals("pattern is required.", refused("glob", "{}"))
    }

    @Test
    fun `grep filters by glob and case, lists files only, and skips binary or large files`() {
        assertEquals(
            "3 lines in 3 files match /greet/; 2 large, binary or unreadable files not searched.\n" +
                "README.md:2: Run main to greet.\nsrc/a/Main.kt:2:     println(Util.greet())\nsrc/a/Util.kt:2:     fun greet() = \"Hello\"",
            call("grep", """{"pattern":"greet"}"""),
        )
        assertEquals("1 lines in 1 files match /greet/.\nsrc/a/Main.kt:2:     println(Util.greet())", call("grep", """{"pattern":"greet","glob":"src/**/M*.kt"}"""))
        assertEquals(
            "2 files match /HELLO|GREETER/; 2 large, binary or unreadable files not searched.\nREADME.md (1)\nsrc/a/Util.kt (1)",
            call("grep", """{"pattern":"HELLO|GREETER","ignore_case":true,"files_only":true,"glob":"**/*.*"}"""),
        )
        // The message carries the java.util.regex error text, here "Unclosed group".
        assertTrue(refused("grep", """{"pattern":"greet("}""").startsWith("greet( is not a regular expression: Unclosed group"))
    }

    @Test
    fun `read_file reads a line range, pages within its characters and refuses a bad path`() {
        assertEquals("src/a/Main.kt: lines 2–2 of 3; offset=3 for the rest.\n2\t    println(Util.greet())", call("read_file", """{"path":"src/a/Main.kt","offset":2,"limit":1}"""))
        assertEquals("src/a/Main.kt: lines 1–1 of 3; offset=2 for the rest.\n1\tfun main() {", call("read_file", """{"path":"src/a/Main.kt"}""", pageChars = 20))
        // An offset past the end gives the last line, 3.
        assertEquals("src/a/Main.kt: lines 3–3 of 3.\n3\t}", call("read_file", """{"path":"src/a/Main.kt","offset":99}"""))
        assertEquals("gone.txt cannot be read: give a path from the folder's root, as glob lists them.", refused("read_file", """{"path":"gone.txt"}"""))
        assertEquals("empty.txt: lines 1–0 of 0.", call("read_file", """{"path":"empty.txt"}"""))
        // Only the three successful reads of Main.kt reach onShown, in order; the refused path and
        // the empty file add nothing.
        assertEquals(listOf(Triple("src/a/Main.kt", 2, 2), Triple("src/a/Main.kt", 1, 1), Triple("src/a/Main.kt", 3, 3)), shown)
    }

    @Test
    fun `skills load from their SKILL md with their front matter, and a file without a name fails the load`() {
        val skill = SkillFiles.load("skills", listOf("lookup")).single()
        // The front matter fills the name, the description, the tool list and the last list, and
        // the body after it becomes the text.
        assertEquals(SessionSkill("lookup", "Looking things up: carefully", "# Lookup\n\nSearch before reading.", listOf("grep", "read_file"), listOf("kotlin")), skill)
        // One skill without a name makes the whole load fail, even though "lookup" is valid.
        assertFailsWith<IllegalStateException> { SkillFiles.load("skills", listOf("lookup", "nameless")) }
        assertFailsWith<IllegalStateException> { SkillFiles.load("skills", listOf("missing")) }
    }
}
