package com.altatix.ai

/**
 * A model call that can't produce text. [code] is a machine-readable reason and [message] the
 * human text; callers should branch on [code], not message. [retryable] marks a failure that may
 * succeed when tried again.
 */
class AiFailure(val code: String, override val message: String, val retryable: Boolean = false) : RuntimeException(message)
