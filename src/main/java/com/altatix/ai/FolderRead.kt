package com.altatix.ai

/**
 * Something read from the folder, reported as it happens: what [kind] of read it was and [text] describing it.
 */
internal data class FolderRead(val kind: String, val text: String) {
    companion object {
        // The kinds a read can be. A kind is a plain string, so any value outside these still compiles.
        const val SAID = "said"

        const val FILE = "file"

        const val SEARCH = "search"

        const val LIST = "list"

        const val COMMAND = "command"
    }
}
