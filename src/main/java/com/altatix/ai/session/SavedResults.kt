package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/**
 * Tool results saved aside whole rather than put in the model's context: a page's entire tree, an
 * API's entire answer. The model pages them back in with `read_saved`, by the path a tool gave it.
 *
 * Each session owns one folder its tools write into; reads are confined to it by a path check.
 */
class SavedResults(private val folder: Path) {
    companion object {
        /** Default lines per `read_saved` page. */
        const val PAGE = 200

        /**
         * Slashes and other separators are excluded, so a name can never leave the folder. Dots
         * are allowed, so a name made only of dots still matches.
         */
        private val NAME = Regex("[A-Za-z0-9._-]{1,120}")
    }

    /**
     * Write [content] to the folder under [name] and return the path the model will page it back
     * by. The name must match [NAME], so no caller string meets the filesystem raw.
     */
    suspend fun save(name: String, content: String): String = runInterruptible(Dispatchers.IO) {
        require(NAME.matches(name)) { "A saved result's name is letters, digits, dots and dashes." }
        Files.createDirectories(folder)
        val file = folder.resolve(name)
        Files.writeString(file, content)
        file.toString()
    }

    /**
     * One page of the saved result at [path]: 1-based [offset], [limit] lines (capped at 800), and a
     * header naming where this page sits and whether more follows. A path outside the folder, or
     * not a regular file, is a [SessionRefusal].
     */
    suspend fun read(path: String, offset: Int = 1, limit: Int = PAGE): String =
        runInterruptible(Dispatchers.IO) {
            // Paths that cannot be parsed become null and are refused like any other outside path.
            // Normalizing collapses "..", so a path that climbs out of the folder fails the prefix
            // check.
            val file = runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull()
            // startsWith compares whole path components, so a sibling folder whose name merely
            // begins with this folder's name does not pass.
            if (file == null || !file.startsWith(folder.toAbsolutePath().normalize()) || !Files.isRegularFile(file)) {
                throw SessionRefusal("$path is not a saved result of this session.")
            }
            val lines = Files.readAllLines(file)
            // For an empty file the range is coerced to 1..1, which makes upTo 0. The header then
            // reads "Lines 1–0" and the loop adds no lines.
            val from = offset.coerceIn(1, lines.size.coerceAtLeast(1))
            // With a page of 200, offset 801 on a file of 900 lines returns lines 801–900.
            val upTo = (from + limit.coerceIn(1, 800) - 1).coerceAtMost(lines.size)
            buildString {
                val more = upTo < lines.size
                append("Lines $from\u2013$upTo of ${lines.size} of $path; ")
                // The offset named in the header is the first unread line, so following it
                // continues without a gap or an overlap.
                append("truncated: $more").append(if (more) " (read_saved offset=${upTo + 1} for the rest)" else "").append(".\n")
                for (n in from..upTo) appendLine(lines[n - 1])
            }.trimEnd()
        }

    /** The model's handle on the folder: pages a whole result back in, by the path a tool was given. */
    fun tool() = SessionTool(
        "read_saved",
        "Read a page of a result saved aside (a page's whole tree, an API's whole answer), by the " +
            "path a tool gave.",
        JsonObjectSchema.builder()
            .addStringProperty("path", "The saved result's path.")
            .addIntegerProperty("offset", "The first line, from 1.")
            .addIntegerProperty("limit", "How many lines, up to 800.")
            .required("path")
            .build(),
        false,
        true,
    ) { args ->
        read(
            ToolArgs.required(args, "path"),
            ToolArgs.int(args, "offset") ?: 1,
            ToolArgs.int(args, "limit") ?: PAGE,
        )
    }
}
