package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One parsed tool call on a round's reply: its [id], the tool [name], and its arguments JSON. */
data class ToolCall(val id: String, val name: String, val arguments: JsonNode)
