package com.altatix.ai.session

/** Thrown by a tool to refuse one call; the loop answers the call with "Refused: [message]". */
class SessionRefusal(message: String) : RuntimeException(message)
