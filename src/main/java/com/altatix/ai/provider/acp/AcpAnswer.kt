package com.altatix.ai.provider.acp

/**
 * One completed turn.
 *
 * @property text everything the agent said
 * @property model the model the agent reported, or null when it reported none
 * @property input prompt tokens counted for the session
 * @property output tokens the session has generated
 * @property cached prompt tokens served from its cache, counted separately from [input]
 * @property cut true when the answer was cut short
 */
internal data class AcpAnswer(
    val text: String,
    val model: String?,
    val input: Long = 0,
    val output: Long = 0,
    val cached: Long = 0,
    val cut: Boolean = false,
)
