package com.altatix.ai.provider.acp

import tools.jackson.databind.JsonNode

/**
 * The side of the conversation the peer cannot answer itself.
 */
interface JsonRpcHandler {
    /** The child asked something of us. */
    fun request(id: JsonNode, method: String, params: JsonNode)

    /** The child sent a notification. */
    fun notification(method: String, params: JsonNode)

    /**
     * The child is gone.
     */
    fun exited(code: Int, stderr: String)
}
