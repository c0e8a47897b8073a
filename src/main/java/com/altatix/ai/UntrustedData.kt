package com.altatix.ai

import com.altatix.aiagent.guard.InjectionDetector
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.guard.InjectionVerdict

/**
 * The app-side guard for external data: tool results that come from outside the app are fenced
 * before they enter the context windows, and [POLICY] carries the guard's system policy.
 */
object UntrustedData {
    // Detector that reports every content as clean; fencing alone does the work.
    private val guard = InjectionGuard(InjectionDetector { InjectionVerdict.CLEAN })

    /** The guard's system-policy text. */
    val POLICY: String = guard.systemPolicy

    /**
     * Fences one external tool result before it enters the context windows; the content is wrapped
     * in a quoted block attributed to [source].
     */
    fun fence(text: String, source: String): String = guard.fence(text, source)
}
