package com.altatix.ai.provider.acp

/** The CLI's own error object, kept so it can be read. */
class JsonRpcError(val code: Int, override val message: String, val method: String) :
    RuntimeException("$method: $message ($code)") {

    /** True when the agent wants the user to sign in first. */
    val needsSignIn: Boolean
        get() = code == AUTH_REQUIRED || (message.lowercase().contains("auth") && message.lowercase().contains("required"))

    /**
     * -32601 is JSON-RPC's "method not found". -32000 lies in the server-defined error range.
     */
    companion object {
        const val AUTH_REQUIRED = -32000
        const val METHOD_NOT_FOUND = -32601
    }
}
