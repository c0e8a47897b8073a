package com.altatix.ai

/**
 * Whether one provider can run, and what reaching it asks of the user. [needsKey] marks the
 * providers that run on a key of the user's own.
 */
data class ProviderStatus(
    val id: String,
    val label: String,
    val ready: Boolean,
    val detail: String? = null,
    val needsKey: Boolean = false,
    val signIn: String? = null,
    /** How this provider is reached, for the toggle: subscription, key, or local. */
    val kind: String = if (needsKey) KEY else SUBSCRIPTION,
    /** Where prompts go when this provider answers. */
    val sendsTo: String? = null,
) {
    /**
     * These strings are the values [kind] takes; the default picks KEY or SUBSCRIPTION from
     * [needsKey], so LOCAL is set only when passed explicitly.
     */
    companion object {
        const val SUBSCRIPTION = "subscription"
        const val KEY = "key"
        const val LOCAL = "local"
    }
}
