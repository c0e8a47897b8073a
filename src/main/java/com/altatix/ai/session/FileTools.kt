package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Glob, grep and read_file over the folder's files.
 *
 * Paths are the folder's forward-slash relative paths: glob lists them, grep prints
 * them, read_file takes one. Grep reads the files in parallel.
 */
class FileTools(
    /** The folder's files, as paths from its root. */
    private val files: suspend () -> List<String>,
    /** A file's text, or null if it cannot be read. */
    private val read: suspend (String) -> String?,
    /** Called with the path and the text of each file read_file reads. */
    private val onRead: (String, String) -> Unit = { _, _ -> },
    /** Whether `files` lists only part of the folder. */
    private val partial: suspend () -> Boolean = { false },
    /** Characters above which grep does not search a file. */
    private val maxBytes: Int = 1_000_000,
    /** The most characters of lines a page shows; its first line always shows. */
    private val pageChars: Int = Int.MAX_VALUE,
    /** Called with a file and the first and last line a result showed of it. */
    private val onShown: (String, Int, Int) -> Unit = { _, _, _ -> },
) {

    private data class Hit(val file: String, val line: Int, val text: String)

    /** The three tools: glob, grep and read_file. */
    fun all(): List<SessionTool> = listOf(
        SessionTool(
            name = GLOB,
            description =
                "Find files by a glob from the folder's root: **/*.kt, src/**/Order*, " +
                    "**/{routes,controllers}/**. Sorted paths, a page at a time.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("pattern", "The glob.")
                .addIntegerProperty("offset", "Skip this many matches, for the next page.")
                .required("pattern")
                .build(),
            batchable = true,
        ) { args ->
            val pattern = ToolArgs.required(args, "pattern")
            val matches = matching(files(), pattern)
            val (head, _) = paged(
                matches, ToolArgs.int(args, "offset") ?: 0, GLOB_PAGE, pageChars,
                "${matches.size} files match $pattern",
            ) { it }
            "$head${incomplete()}"
        },
        SessionTool(
            name = GREP,
            description =
                "Find lines matching a regular expression (Java syntax) in the folder's files: " +
                    "file:line: the whole line, a page at a time. Narrow it with a glob " +
                    "(**/*.kt). files_only lists the files that match instead.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("pattern", "The regular expression: @GetMapping|@Get\\(, class \\w+Controller.")
                .addStringProperty("glob", "Only files matching this glob.")
                .addBooleanProperty("ignore_case", "Match either case.")
                .addBooleanProperty("files_only", "List the matching files, with how many lines match in each.")
                .addIntegerProperty("offset", "Skip this many results, for the next page.")
                .required("pattern")
                .build(),
            batchable = true,
        ) { args ->
            val pattern = ToolArgs.required(args, "pattern")
            val regex = try {
                Regex(
                    pattern,
                    if (ToolArgs.bool(args, "ignore_case") == true) setOf(RegexOption.IGNORE_CASE) else emptySet(),
                )
            } catch (e: PatternSyntaxException) {
                // A bad pattern is refused with the parser's reason instead of failing the call.
                throw SessionRefusal("$pattern is not a regular expression: ${e.description}.")
            }
            val glob = ToolArgs.text(args, "glob")
            // Without a glob every listed file is searched.
            val (hits, skipped) = search(if (glob == null) files() else matching(files(), glob), regex)
            val caveat = if (skipped > 0) "; $skipped large, binary or unreadable files not searched" else ""
            val offset = ToolArgs.int(args, "offset") ?: 0
            val (head, _) = if (ToolArgs.bool(args, "files_only") == true) {
                // Counts how many lines matched in each file; groupBy keeps the order in which
                // files were first seen.
                val byFile = hits.groupBy { it.file }.map { "${it.key} (${it.value.size})" }
                paged(byFile, offset, GREP_PAGE, pageChars, "${byFile.size} files match /$pattern/$caveat") { it }
            } else {
                val shown = paged(
                    hits, offset, GREP_PAGE, pageChars,
                    "${hits.size} lines in ${hits.distinctBy(Hit::file).size} files match /$pattern/$caveat",
                ) { "${it.file}:${it.line}: ${it.text}" }
                // Report only the lines on this page as shown.
                shown.second.forEach { onShown(it.file, it.line, it.line) }
                shown
            }
            "$head${incomplete()}"
        },
        SessionTool(
            name = READ_FILE,
            description =
                "Read a file of the folder with its line numbers: from offset (a line to " +
                    "jump to, from 1), limit lines (up to $READ_MAX). Says which lines of how many it gave.",
            parameters = JsonObjectSchema.builder()
                .addStringProperty("path", "The file, from the folder's root.")
                .addIntegerProperty("offset", "The first line to show, from 1.")
                .addIntegerProperty("limit", "How many lines; $READ_PAGE by default.")
                .required("path")
                .build(),
            batchable = true,
        ) { args ->
            val path = ToolArgs.required(args, "path").removePrefix("./").removePrefix("/")
            val whole = read(path) ?: throw SessionRefusal(
                "$path cannot be read: give a path from the folder's root, as glob lists them.",
            )
            // Called with the whole text, not just the lines shown.
            onRead(path, whole)
            // A trailing newline would give an empty last line; dropping it makes "a\nb\n" two
            // lines, not three.
            val all = whole.lines().let { if (it.last().isEmpty()) it.dropLast(1) else it }
            // Offset is clamped to 1..line count; an empty file still gets first = 1, so end stays
            // 0 and no lines are listed.
            val first = (ToolArgs.int(args, "offset") ?: 1).coerceIn(1, all.size.coerceAtLeast(1))
            // Limit is clamped to 1..READ_MAX before adding; offset 10 with limit 5 gives last 14,
            // capped at the line count.
            val last = (first + (ToolArgs.int(args, "limit") ?: READ_PAGE).coerceIn(1, READ_MAX) - 1)
                .coerceAtMost(all.size)
            // Take lines while they fit in pageChars; the first one always does.
            var end = first - 1
            var used = 0
            // The first line is taken even if it alone exceeds pageChars; each line counts its
            // length plus one for the newline.
            while (end < last && (end < first || used + all[end].length + 1 <= pageChars)) {
                used += all[end].length + 1
                end++
            }
            // Numbers are padded to the widest shown, so 98 through 102 line up as " 98" and
            // "102".
            val width = end.toString().length
            // Only a range that was actually printed is reported; an empty file reports nothing.
            if (end >= first) onShown(path, first, end)
            buildString {
                append("$path: lines $first–$end of ${all.size}")
                // Points at the first unshown line whenever the page budget or limit stopped short
                // of the end.
                append(if (end < all.size) "; offset=${end + 1} for the rest.\n" else ".\n")
                for (n in first..end) {
                    append(n.toString().padStart(width)).append('\t').append(all[n - 1]).append('\n')
                }
            }.trimEnd()
        },
    )

    // Appended to every glob and grep answer so a truncated file list is not taken as the whole
    // folder.
    private suspend fun incomplete(): String =
        if (partial()) {
            "\nThe folder's list of files stopped at its limit: some files are not listed or searched; read one by its path."
        } else {
            ""
        }

    /**
     * Searches `within` in sorted order, at most [PARALLEL] files at a time. Returns the
     * hits and how many files were not searched: unreadable, too large or binary.
     */
    private suspend fun search(within: List<String>, pattern: Regex): Pair<List<Hit>, Int> = coroutineScope {
        val gate = Semaphore(PARALLEL)
        // Sorting before searching keeps hits in path order, since awaitAll returns results in the
        // order of the list.
        val searched = within.sorted().map { path ->
            async(Dispatchers.IO) {
                // At most PARALLEL reads run at once, bounding open files and memory however many
                // paths match.
                gate.withPermit {
                    // Cancellation propagates; any other failure counts the file as not searched.
                    val text = try {
                        read(path)
                    } catch (e: CancellationException) {
                        // Rethrown so cancelling the tool call is not mistaken for an unreadable
                        // file.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    when {
                        text == null -> emptyList<Hit>() to 1
                        // A NUL character is taken as a sign of a binary file; such files and
                        // those over maxBytes are counted as skipped.
                        text.length > maxBytes || text.indexOf('\u0000') >= 0 -> emptyList<Hit>() to 1
                        else -> text.lineSequence().mapIndexedNotNull { i, line ->
                            if (pattern.containsMatchIn(line)) Hit(path, i + 1, line) else null
                        }.toList() to 0
                    }
                }
            }
        }.awaitAll()
        // Each file yields its hits and 0, or none and 1, so the sum is the number of files not
        // searched.
        searched.flatMap { it.first } to searched.sumOf { it.second }
    }

    companion object {
        const val GLOB = "glob"
        const val GREP = "grep"
        const val READ_FILE = "read_file"
        const val READ_PAGE = 400
        const val READ_MAX = 2000
        private const val GLOB_PAGE = 300
        private const val GREP_PAGE = 200
        private const val PARALLEL = 16

        /**
         * The files matching a glob from the folder's root: ** any directories, * and ?
         * within one name; a pattern without a slash also matches the file's name at any
         * depth. Sorted.
         */
        fun matching(files: List<String>, pattern: String): List<String> {
            // Leading "./" or "/" is removed so the glob is relative to the folder's root like the
            // listed paths.
            val glob = pattern.trim().removePrefix("./").removePrefix("/")
            // A malformed glob is refused with the reason, not matched against nothing.
            val exact = try {
                // The default file system's glob syntax is used, so braces and character classes
                // work as in java.nio.
                FileSystems.getDefault().getPathMatcher("glob:$glob")
            } catch (e: IllegalArgumentException) {
                throw SessionRefusal("$pattern is not a glob: ${e.message}")
            }
            val asRoot = when {
                // "**/a" also matches "a" at the root.
                glob.startsWith("**/") ->
                    FileSystems.getDefault().getPathMatcher("glob:${glob.removePrefix("**/")}")
                else -> null
            }
            // A pattern with no slash is also tried against the file name, so "*.kt" matches
            // "src/a/B.kt".
            val anyDepth = !glob.contains('/')
            return files.filter { file ->
                val path = Path.of(file)
                exact.matches(path) || asRoot?.matches(path) == true ||
                    (anyDepth && path.fileName?.let(exact::matches) == true)
            }.sorted()
        }

        /** A page of the lines, greedily, within a character budget; the first line always fits. */
        private fun <T> paged(
            items: List<T>,
            offset: Int,
            size: Int,
            chars: Int,
            head: String,
            line: (T) -> String,
        ): Pair<String, List<T>> {
            val start = offset.coerceIn(0, items.size)
            // The page ends at most size items past start; with start 10, size 200 and 50 items,
            // it ends at 50.
            val page = (start + size).coerceAtMost(items.size)
            val shown = buildList {
                var used = 0
                while (start + this.size < page) {
                    val text = line(items[start + this.size])
                    // The first item is added even past the budget, so every page moves forward
                    // and an offset always gets further.
                    if (isNotEmpty() && used + text.length + 1 > chars) break
                    add(text)
                    used += text.length + 1
                }
            }
            val end = start + shown.size
            val rest = when {
                end < items.size -> "; showing ${start + 1}–$end, offset=$end for the next page"
                start > 0 -> "; showing ${start + 1}–$end"
                else -> ""
            }
            val text = buildString {
                append("$head$rest.")
                shown.forEach { append('\n').append(it) }
            }
            // The items on the page are returned too, so grep can report exactly the lines it
            // showed.
            return text to items.subList(start, end)
        }
    }
}
