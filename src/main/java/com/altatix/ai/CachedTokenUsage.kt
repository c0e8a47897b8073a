package com.altatix.ai

import dev.langchain4j.model.output.TokenUsage

/**
 * Token usage that also carries the count of prompt-cache reads.
 */
class CachedTokenUsage(inputTokens: Int, outputTokens: Int, val cachedTokens: Long) :
    TokenUsage(inputTokens, outputTokens)
