package com.altatix.ai.provider

/**
 * One choosable model as reported by its provider.
 *
 * [id] is the model identifier sent to the provider.
 * [label] is the provider's own display name when it gives one.
 * [note] is optional extra information about the model.
 * [older] is `true` for older models.
 */
data class ModelOption(
    val id: String,
    val label: String? = null,
    val note: String? = null,
    val older: Boolean = false,
)
