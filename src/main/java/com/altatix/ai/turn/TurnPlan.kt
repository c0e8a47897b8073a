/*
 * Holds a turn's instructions, offered tools and notes; notes default to none.
 */
package com.altatix.ai.turn

import com.altatix.ai.agent.AgentTool

import dev.langchain4j.data.message.ChatMessage

class TurnPlan(
    val instructions: String,
    val tools: List<AgentTool>,
    val notes: List<ChatMessage> = emptyList(),
)
