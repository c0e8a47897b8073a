package com.altatix.ai.provider

/**
 * Matches status codes only as standalone numbers inside free-form provider error text.
 */
internal object StatusCodes {
    /**
     * Whether a provider error message mentions [code] as a status code.
     *
     * Substring matching gives false positives: `connection to 192.168.1.429 failed` is not a
     * rate limit, and `claude-sonnet-4-429` is not a status code. A number only counts when it
     * is not glued to a word character, a dash or a dot before it, not glued to a word character
     * or a dash after it, not followed by `.digit` or `:digit`, AND it does not follow a file
     * name (`config.yaml:504`). `(?U)` makes `\w` cover Unicode letters and digits.
     */
    fun mentions(
        text: String,
        code: Int,
    ): Boolean =
        "(?U)(?<![\\w.-])$code(?![\\w-])(?![.:]\\d)"
            .toRegex()
            .findAll(text)
            .any { !afterFileName(text, it.range.first) }

    /**
     * A number right after `name.ext:` points into a file (`config.yaml:504`), not a status.
     *
     * The leading dot is part of the match, so a bare `:504` (no file at all) is never excluded.
     */
    private val EXTENSION_AT_END = "(?U)\\.[\\w-]+\\z".toRegex()

    /**
     * Returns true only when a colon sits right before the number and the text before that colon
     * ends in a dot extension. For `config.yaml:504` the prefix `config.yaml` ends in `.yaml`, so
     * it is excluded; `HTTP 504` has no colon and still counts.
     */
    private fun afterFileName(
        text: String,
        start: Int,
    ): Boolean = start > 0 && text[start - 1] == ':' && EXTENSION_AT_END.containsMatchIn(text.substring(0, start - 1))
}
