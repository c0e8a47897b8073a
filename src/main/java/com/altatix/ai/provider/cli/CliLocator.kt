package com.altatix.ai.provider.cli

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Resolves a CLI executable to an absolute [Path].
 *
 * Probes a list of well-known install locations in addition to `$PATH`.
 * A [name] containing a separator is treated as an explicit override.
 */
internal object CliLocator {

    /** @return an executable path, or null if not found. */
    fun find(name: String, env: Map<String, String> = System.getenv()): Path? {
        if (name.isBlank()) return null
        val home = env["HOME"] ?: System.getProperty("user.home")

        // Explicit override — anything containing a separator; a leading `~` expands to the home directory.
        if (name.contains('/') || name.contains(File.separatorChar)) {
            // Path.of throws on malformed names; such a name counts as not found rather than
            // failing the lookup.
            val path = runCatching {
                when {
                    // Only a bare "~" or "~/" is expanded, e.g. "~/bin/x" with HOME=/h becomes
                    // /h/bin/x. "~user" forms are left as given.
                    name == "~" || name.startsWith("~/") -> Path.of("${home}${name.substring(1)}")
                    else -> Path.of(name)
                }
            }.getOrNull() ?: return null
            // An explicit path is never searched for on PATH.
            return path.takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }
        }

        // On Windows try the `.exe` / `.cmd` variants before the bare name;
        // on POSIX the file gets no extension.
        val isWindows = System.getProperty("os.name")
            .lowercase(Locale.ROOT)
            .startsWith("windows")
        val candidateNames = when {
            isWindows -> listOf("$name.exe", "$name.cmd", name)
            else -> listOf(name)
        }

        // PATH first.
        val pathDirs = (env["PATH"] ?: "").split(File.pathSeparator).filter { it.isNotBlank() }

        val extraDirs = listOfNotNull(
            home?.let { "$it/.local/bin" },
            "/opt/homebrew/bin",
            "/usr/local/bin",
            home?.let { "$it/.npm-global/bin" },
            home?.let { "$it/.claude/local" },
            home?.let { "$it/.bun/bin" },
            home?.let { "$it/.volta/bin" },
        )

        // The first executable match wins, in directory order: PATH entries before fallbacks, then
        // candidate-name order within each directory. The sequence stops at that first match.
        return (pathDirs + extraDirs).asSequence()
            .flatMap { dir ->
                candidateNames.asSequence().map { runCatching { Path.of(dir, it) }.getOrNull() }
            }
            .filterNotNull()
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}
