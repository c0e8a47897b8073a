@file:JvmName("FolderReadsKt")

package com.altatix.ai

import java.nio.file.Path
import kotlinx.coroutines.withContext

/**
 * Run [block] with reads inside it going to [onRead].
 */
internal suspend fun <T> readingFolder(root: Path, onRead: (FolderRead) -> Unit = {}, block: suspend () -> T): T =
    withContext(FolderReads(root, onRead)) { block() }
