package com.altatix.ai.provider

// A forward-only scanner for one model stream, tracking Markdown code spans and
// fenced blocks across chunk boundaries.
internal class MarkdownCode {
    var span = false
        private set
    private var fence = 0
    private var opening = false
    private var closable = false
    private var closing = 0
    private var lineStart = true
    private var run = 0
    private var runAtLineStart = false
    private var runFlippedSpan = false

    val fenced get() = fence > 0

    fun feed(text: CharSequence) {
        for (c in text) {
            when (c) {
                // A newline ends any code span; it closes an open fence only when a
                // run at line start was at least as long as the opening one.
                '\n' -> {
                    // A closer shorter than the opener leaves the fence open, so "````" is not
                    // closed by "```".
                    if (fence > 0 && closable && closing >= fence) fence = 0
                    span = false
                    lineStart = true
                    run = 0; opening = false; closable = false
                }
                // backtick/run
                '`' -> tick()
                else -> {
                    run = 0; opening = false
                    // close-able column is line-indent only; a body line that is
                    // already text can't host a closer.
                    if (!c.isWhitespace()) {
                        lineStart = false
                        // Indentation before a closing run is allowed, but any other character on
                        // the line rules the line out as a closer.
                        closable = false
                    }
                }
            }
        }
    }

    // Ends the current backtick run without starting a new line.
    fun endRun() {
        run = 0
        opening = false
        closable = false
    }

    private fun tick() {
        if (run == 0) {
            runAtLineStart = lineStart
            lineStart = false
            runFlippedSpan = !fenced
            // Outside a fence, every backtick run toggles the span when it starts; a run that
            // later grows into a fence opener undoes that toggle.
            if (runFlippedSpan) span = !span
            if (fenced && !opening) {
                // Inside an open fence, only a run at line start can close it.
                closable = runAtLineStart
                closing = 0
            }
        }
        run++
        if (opening) {
            // While the opener is still growing, the fence length tracks the full run, so four
            // backticks need four to close.
            fence = run
        } else if (fenced) {
            if (closable) closing = run
        } else if (run == FENCE && runAtLineStart) {
            fence = run
            opening = true
            if (runFlippedSpan) span = !span
        }
    }

    private companion object {
        const val FENCE = 3
    }
}
