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
public data class ModelList(
    public val provider: String,
    public val source: String,
    public val asOf: String? = null,
    public val note: String? = null,
    public val models: List<ModelOption> = emptyList(),
)
