package com.altatix.ai

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Saved sign-ins, kept in one file.
 *
 * Each key is stored on its own: [apiKey] and [openaiApiKey] are saved separately.
 */
internal class KeyStore(private val file: Path) {
    /** What was saved last time. A setting that was never saved is null. */
    data class Saved(
        val apiKey: String? = null,
        val model: String? = null,
        val thinking: String? = null,
        val provider: String? = null,
        val endpoint: String? = null,
        val openaiApiKey: String? = null,
    ) {
        /**
         * Blank counts as unset, so a save holding only empty strings loads as null.
         */
        fun isEmpty(): Boolean =
            apiKey.isNullOrBlank() && openaiApiKey.isNullOrBlank() && model.isNullOrBlank() && thinking.isNullOrBlank() && provider.isNullOrBlank() && endpoint.isNullOrBlank()
    }

    /** The save, or null when there is none, it is empty, or it can no longer be read. */
    fun load(): Saved? = try {
        // A missing file is the normal first run, so it returns null quietly rather than warning.
        if (!Files.isRegularFile(file)) null
        else Json.mapper.readValue(Files.readString(file), Saved::class.java).takeUnless { saved -> saved.isEmpty() }
    } catch (error: Exception) {
        // A file that cannot be read is treated as no file at all.
        // Say so, or a corrupt save looks exactly like one that was never made.
        System.err.println("Ignoring ${file.fileName}: it could not be read (${error::class.simpleName}).")
        null
    }

    /** Write the save, readable and writable by the owner only where the filesystem allows it. */
    fun save(saved: Saved) {
        Files.createDirectories(file.parent)
        // Written beside the file and moved over it, so an interrupted write leaves the previous save intact.
        val scratch = file.resolveSibling("${file.fileName}.tmp")
        // A scratch file left by an interrupted save would make createFile fail, so it goes first.
        Files.deleteIfExists(scratch)
        // Created empty with owner-only permissions before any key is written, so the keys are
        // never readable by others even for a moment.
        runCatching {
            Files.createFile(scratch, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }.getOrElse {
            // Not every filesystem keeps POSIX permissions; a plain file there rather than a failure to save at all.
            Files.createFile(scratch)
        }
        Files.writeString(scratch, Json.write(saved))
        // ATOMIC_MOVE fails rather than copying where the filesystem cannot rename in one step, so
        // a half-written save never replaces a good one.
        Files.move(scratch, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Removing a save that does not exist is not an error.
     */
    fun remove() {
        Files.deleteIfExists(file)
    }
}
