/*
 * Binds one tool to one call so the call can run later, suspending until done.
 */
package com.altatix.ai.turn

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult

internal class RunToolCall(
    private val tool: AgentTool,
    private val call: ToolCall,
) {
    /**
     * Each invocation calls the tool again; nothing is cached between invocations.
     */
    suspend operator fun invoke(): ToolResult =
        tool.call(call)
}
