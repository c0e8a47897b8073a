package com.altatix.ai.provider

/**
 * One choosable model as reported by its provider.
 *
 * [id] is the model identifier sent to the provider.
 * [label] is the provider's own display name when it gives one.
 * [note] is optional extra information about the model.
 * [older] is `true` for older models.
 */
public data class ModelOption(
    public val id: String,
    public val label: String? = null,
    public val note: String? = null,
    public val older: Boolean = false,
)
