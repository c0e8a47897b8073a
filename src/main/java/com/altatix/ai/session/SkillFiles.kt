package com.altatix.ai.session

/**
 * Loads [SessionSkill]s from `SKILL.md` files on the classpath:
 * YAML-ish front matter (between `---` markers) holding `name`, `description`,
 * `allowed-tools` and `applies-to`, then a markdown body.
 *
 * Not a YAML parser: only flat `key: value` pairs plus comma-separated lists
 * are understood, split at the first `:`.
 */
object SkillFiles {

  /**
   * Load the skills named by [ids] from `[folder]/[id]/SKILL.md` on the classpath.
   * Throws on a missing file or one without a name and a description in its front matter.
   */
  fun load(folder: String, ids: List<String>, loader: ClassLoader = SkillFiles::class.java.classLoader): List<SessionSkill> =
      ids.map { id ->
        val path = "$folder/$id/SKILL.md"
        // The stream is closed by use, and its bytes are read as UTF-8.
        val text =
            loader.getResourceAsStream(path)?.use { it.readAllBytes().toString(Charsets.UTF_8) }
                ?: error("No skill file at $path")
        // An unparsable file fails the whole load rather than being skipped.
        parse(text) ?: error("$path has no front matter with a name and a description")
      }

  /** Parse one SKILL.md. Null when the front matter or a required field is missing. */
  fun parse(text: String): SessionSkill? {
    // Leading blank lines are skipped so the opening marker may follow whitespace.
    val lines = text.trimStart().lines()
    if (lines.firstOrNull()?.trim() != "---") return null
    // end is an index into lines without the opening marker, so the front matter is lines 1..end
    // and the body starts at end + 2. A file with no closing marker yields null.
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" }.takeIf { it >= 0 } ?: return null
    val front =
        lines
            .subList(1, end + 1)
            .mapNotNull {
              // Splitting at the first colon keeps colons inside values, so "description: a: b"
              // gives "a: b". Lines without a colon are ignored, and a repeated key keeps its last
              // value.
              val parts = it.split(':', limit = 2)
              if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
            }
            .toMap()
    return SessionSkill(
        id = front["name"]?.takeIf { it.isNotBlank() } ?: return null,
        description = front["description"]?.takeIf { it.isNotBlank() } ?: return null,
        prompt = lines.drop(end + 2).joinToString("\n").trim(),
        tools = parseList(front, "allowed-tools"),
        appliesTo = parseList(front, "applies-to"),
    )
  }

  /** Split a comma-separated front-matter value, dropping blanks and padding. */
  private fun parseList(front: Map<String, String>, key: String): List<String> =
      front[key].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
