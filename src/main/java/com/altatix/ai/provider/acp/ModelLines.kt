package com.altatix.ai.provider.acp

import com.altatix.ai.provider.ModelOption

/**
 * Reads a model list out of what a CLI prints when you ask for its models.
 *
 * Each line carries an id and, after tabs, a " - " or a run of spaces, optionally a human name.
 * Lines that look like prose rather than an id are skipped.
 */
internal object ModelLines {
    /**
     * Splits on the first tab run, " - " or two-plus spaces; a single space stays part of the id,
     * e.g. "gpt-4o  GPT 4o" gives id "gpt-4o", name "GPT 4o".
     */
    private val SEPARATOR = Regex("""\t+| - | {2,}""")
    private val ID = Regex("""[A-Za-z0-9][A-Za-z0-9._:/@+-]*""")
    /**
     * Markers like "(default)" are stripped so the name does not carry them.
     */
    private val MARK = Regex("""\((current|default|selected)\)""", RegexOption.IGNORE_CASE)

    /** Words that open a sentence rather than naming a model. */
    private val WORDS = setOf(
        "available", "models", "model", "fetching", "loading",
        "usage", "error", "note", "tip",
    )

    /** Every model on every line, each id once, in the order they are listed. */
    fun parse(output: String): List<ModelOption> = output
        .lineSequence()
        .map { MARK.replace(it.trim().removePrefix("*").removePrefix("-"), "").trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull(::model)
        .distinctBy { it.id }
        .toList()

    /** One line of the list: an id, and a name if the line gave one. */
    internal fun model(line: String): ModelOption? {
        val parts = line.split(SEPARATOR, limit = 2)
        val id = parts[0].trim()
        // A trailing colon marks a heading such as "models:", not an id.
        if (!ID.matches(id) || id.endsWith(":")) return null
        // Compared in lower case, so "Models" is skipped too.
        if (id.lowercase() in WORDS) return null
        val name = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // A bare word with no name beside it is more likely prose than an id: an id given alone
        // needs a digit, a dash, a slash or a dot.
        if (name == null && id.none { it.isDigit() || it == '-' || it == '/' || it == '.' }) return null
        // With no name given, the id doubles as the name.
        return ModelOption(id, name ?: id)
    }
}
