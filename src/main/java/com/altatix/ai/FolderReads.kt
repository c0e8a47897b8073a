package com.altatix.ai

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Where [FolderRead]s go.
 *
 * It travels with the coroutine's context, so each piece of work reports its reads to its own [onRead].
 */
internal class FolderReads(val root: Path, val onRead: (FolderRead) -> Unit = {}) :
    AbstractCoroutineContextElement(FolderReads) {
    // The key both identifies the element in a context and is passed to the superclass, so a
    // nested readingFolder replaces the outer one.
    companion object Key : CoroutineContext.Key<FolderReads>
}

/**
 * Run [block] with reads inside it going to [onRead].
 */
internal suspend fun <T> readingFolder(root: Path, onRead: (FolderRead) -> Unit = {}, block: suspend () -> T): T =
    withContext(FolderReads(root, onRead)) { block() }
