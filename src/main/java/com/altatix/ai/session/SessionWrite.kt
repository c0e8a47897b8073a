package com.altatix.ai.session

import com.altatix.ai.AiModels

/** Which model does what, and why. */
data class SessionWrite(val models: AiModels, val purpose: String, val note: String)
