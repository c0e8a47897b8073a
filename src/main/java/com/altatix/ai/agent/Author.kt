package com.altatix.ai.agent

import com.altatix.ai.ModelUse

/**
 * Seam for an agent's research loop: drafts an answer for one [AuthorRequest], streaming text and
 * reporting tool reads and model calls through the given callbacks.
 */
interface Author {
    /**
     * Runs a research loop of up to [request].rounds rounds and returns the answer, or null when no
     * answer is produced. Text tokens go to [onText]; captured tool reads go to [onRead]; each model
     * call is reported to [onCall]; [onReading] receives reading-phase status text.
     */
    suspend fun draft(
        request: AuthorRequest,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit = {},
        onCall: (ModelUse) -> Unit = {},
        onReading: (String) -> Unit = {},
    ): String?
}
