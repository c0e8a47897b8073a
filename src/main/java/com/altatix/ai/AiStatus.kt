package com.altatix.ai

/**
 * The AI settings and state shown in the UI. [providers] lists the available providers; the
 * top-level fields describe the engaged one. [thinking] is the current reasoning effort and
 * [endpoint] a provider's base URL, kept separate from [keyHint].
 */
data class AiStatus(
    val available: Boolean,
    val provider: String,
    val model: String,
    val keySource: String,
    val priced: Boolean,
    val lightModel: String? = null,
    val keyHint: String? = null,      // a hint of the saved key for the input placeholder
    val keySaved: Boolean = false,
    val keyEditable: Boolean = false,
    val thinking: String? = null,
    val providerId: String = "gemini",
    val providers: List<ProviderStatus> = emptyList(),
    val endpoint: String? = null,
    val unmetered: Boolean = false,
)
