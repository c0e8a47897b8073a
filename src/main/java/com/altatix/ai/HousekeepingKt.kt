@file:JvmName("HousekeepingKt")

package com.altatix.ai

import kotlinx.coroutines.withContext

/** Run [block] as the folder's own book-keeping rather than as part of anyone's question. */
internal suspend fun <T> asHousekeeping(block: suspend () -> T): T = withContext(Housekeeping()) { block() }
