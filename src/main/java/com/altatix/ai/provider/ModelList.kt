package com.altatix.ai.provider

/**
 * The list of models offered by one provider.
 *
 * [provider] names the provider.
 * [source] tells where the list came from.
 * [asOf] is the date the list reflects, when one is known.
 * [note] explains anything worth knowing about the list.
 * [models] are the choosable models.
 */
data class ModelList(
    val provider: String,
    val source: String,
    val asOf: String? = null,
    val note: String? = null,
    val models: List<ModelOption> = emptyList(),
)
