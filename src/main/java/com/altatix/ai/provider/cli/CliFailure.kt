/*
 * Sorts a CLI failure into an AiFailure by lowercasing the exception message and testing
 * substrings in a fixed order: sign-in, usage limit, unknown model, unavailable service, timeout,
 * then a generic fallback. The first matching branch wins. Only the unavailable and timeout
 * results pass true as a third argument. Cli.failure calls this with the CLI's label and sign-in
 * hint.
 */
package com.altatix.ai.provider.cli

import com.altatix.ai.AiFailure
import com.altatix.ai.provider.StatusCodes

/**
 * Turns a CLI failure into the one message we show, with the right recovery, decided from what the
 * CLI actually printed.
 */
object CliFailure {
    fun of(
        label: String,
        signIn: String,
        e: Throwable,
    ): AiFailure {
        // A failure that is already an AiFailure is returned unchanged, so it is never classified
        // twice.
        if (e is AiFailure) return e
        // A null message becomes empty and falls through to the generic branch, and lowercasing
        // makes every match case-insensitive.
        val text = (e.message ?: "").lowercase()
        // Branch order decides overlaps: "usage limit reached, please log in" gives
        // AI_PROVIDER_AUTH, and "model overloaded" gives AI_PROVIDER_UNAVAILABLE.
        return when {
            "login" in text || "log in" in text || "logged in" in text || "sign in" in text ||
                "authenticat" in text || "auth required" in text || "api key" in text ||
                StatusCodes.mentions(text, 401) ||
                "unauthorized" in text ->
                AiFailure("AI_PROVIDER_AUTH", "$label is not signed in. $signIn")

            "rate limit" in text || "usage limit" in text ||
                "too many requests" in text ||
                StatusCodes.mentions(
                    text,
                    429,
                ) ||
                "quota" in text || "limit reached" in text ->
                AiFailure("AI_RATE_LIMITED", "$label reached its usage limit. Wait for it to reset, or pick another provider in Settings.")

            "model" in text && ("not found" in text || "invalid" in text || "not exist" in text || "not supported" in text || "unknown" in text) ->
                AiFailure("AI_MODEL_NOT_FOUND", "$label does not know that model. Check the model in the app's AI settings.")

            "overloaded" in text || StatusCodes.mentions(text, 529) ||
                StatusCodes.mentions(text, 503) ||
                "unavailable" in text ->
                AiFailure("AI_PROVIDER_UNAVAILABLE", "$label's service is unavailable right now. Try again shortly.", true)

            "timed out" in text || "timeout" in text ->
                AiFailure("AI_TIMEOUT", "$label took too long to answer. Try again.", true)

            else ->
                // Anything unrecognized gets the generic message.
                AiFailure("AI_PROVIDER_ERROR", "$label failed to answer. Run it once in a terminal to check it works.")
        }
    }
}
