package com.altatix.ai.agent

/** Builders nest; this keeps an inner block from reaching the outer receiver. */
@DslMarker
annotation class AgentDsl
