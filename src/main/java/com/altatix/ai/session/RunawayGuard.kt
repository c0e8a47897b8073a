package com.altatix.ai.session

/**
 * Keeps one read from flooding the context: text over the limit is cut after the last whole line
 * that fits, and a note names the lines and characters not shown, followed by [how], the tool's
 * own way to narrow the read.
 */
object RunawayGuard {
    /** [text] whole when it fits [maxChars], else the whole lines that do, closed by a [how] note. */
    fun lines(text: String, maxChars: Int, how: String): String {
        if (text.length <= maxChars) return text
        val rows = text.lines()
        var shown = 0
        var took = 0
        // Each row costs its length plus one for its newline. With a limit of 10 and rows
        // "abcd","efgh","ij", two rows take 10 and the third is cut.
        while (shown < rows.size && took + rows[shown].length + 1 <= maxChars) took += rows[shown++].length + 1
        val left = rows.size - shown
        // The minus one removes the newline counted after the final row, which has none.
        val leftChars = rows.drop(shown).sumOf { it.length + 1 } - 1
        val range = if (left == 1) "line ${shown + 1}" else "lines ${shown + 1}\u2013${rows.size}"
        val note = "[Not shown: $range of ${rows.size} (${leftChars} characters): this passed the " +
            "$maxChars-character guard. ${how.trim()}]"
        // If even the first line is too long, only the note is returned, with no leading empty
        // line.
        return rows.take(shown).joinToString("\n").let { if (it.isEmpty()) note else "$it\n$note" }
    }
}
