package com.altatix.ai.provider

import com.altatix.ai.AiFailure
import com.altatix.ai.CachedTokenUsage
import com.altatix.ai.usage.AgentRun
import com.altatix.ai.usage.FailureLog
import com.altatix.ai.usage.PromptSize
import com.altatix.ai.usage.UsageRecorder
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal class Meter(
    private val usage: UsageRecorder,
    private val prefix: String,
    private val provider: String,
    private val redact: (String) -> String = { it },
    // Maps exceptions that are not already an AiFailure.
    private val classify: (Throwable) -> AiFailure,
) {
    // [call] receives the delta sink wrapping [onText], or null when not streaming.
    // A retryable failure is retried once after a backoff, unless text already reached
    // [onText] and no StreamRestart is in the coroutine context.
    suspend fun run(
        purpose: String,
        turnId: String?,
        model: String,
        retry: Boolean = true,
        onText: ((String) -> Unit)? = null,
        sent: PromptSize = PromptSize.NONE,
        thinking: String? = null,
        // Wraps each attempt's call; by default it just runs it.
        admit: suspend (suspend () -> ChatResponse) -> ChatResponse = { it() },
        call: suspend (((String) -> Unit)?) -> ChatResponse,
    ): ChatResponse {
        // The agent run, if any, is taken from the coroutine context.
        val agentRun = currentCoroutineContext()[AgentRun.Key]
        var attempt = 0
        while (true) {
            // Set once a non-empty delta has been passed to [onText].
            val spoke = AtomicBoolean(false)
            val said = onText?.let { s: (String) -> Unit ->
                { delta: String ->
                    if (delta.isNotEmpty()) spoke.set(true)
                    s(delta)
                }
            }
            // Set before admit as well, so a failure thrown by admit itself still has a start time
            // for the duration.
            var start = System.nanoTime() // reset inside admit, so the wait for admission isn't counted
            val response = try {
                admit {
                    // Measured from here, the recorded duration covers only the provider call.
                    start = System.nanoTime()
                    call(said)
                }
            } catch (e: CancellationException) {
                // Cancellation is not a provider failure; let it propagate.
                throw e
            } catch (e: Exception) {
                // An AiFailure passes through; anything else is classified by the provider.
                val failure = e as? AiFailure ?: classify(e)

                // Failed calls are recorded and logged too, except deliberate stops.
                if (failure.code != "AI_STOPPED") {
                    val ms = (System.nanoTime() - start) / 1_000_000
                    record {
                        usage.record(purpose, prefix + model, 0, 0, ms, ok = false, turnId = turnId, run = agentRun, failure = failure.code, sent = sent, provider = provider, thinking = thinking, failureLog = FailureLog.of(e, redact))
                    }
                    // Whitespace is collapsed and the text is capped at 300 characters, so the log
                    // stays one line.
                    val msg = redact(e.message ?: "").replace(Regex("\\s+"), " ").take(300)
                    System.err.println("AI $purpose failed (${failure.code}): ${e::class.simpleName}: $msg")
                }
                // Once text has been shown, a retry needs a StreamRestart; without one
                // the failure is raised as not retryable.
                val restart = if (spoke.get()) currentCoroutineContext()[StreamRestart.Key] else null
                // Once text has been shown, a retryable failure without a StreamRestart is raised
                // again as not retryable, so callers don't replay text already shown.
                if (spoke.get() && restart == null) throw if (failure.retryable) AiFailure(failure.code, failure.message, retryable = false) else failure
                // With RETRIES at 1, there is at most one retry, after a backoff of 2,000 ms times
                // the attempt count.
                if (retry && failure.retryable && ++attempt <= RETRIES) {
                    // Let the stream restart before the retry.
                    restart?.restart?.invoke()
                    delay(BACKOFF_MS * attempt)
                    continue
                }
                throw failure
            }
            val tokens = response.tokenUsage()
            // Prefer the model name the response reports, falling back to the requested one.
            val model = response.metadata()?.modelName()?.takeIf { it.isNotBlank() } ?: model
            val ms = (System.nanoTime() - start) / 1_000_000
            // Cached tokens are recorded only when the usage type carries them; otherwise zero.
            val cached = (tokens as? CachedTokenUsage)?.cachedTokens ?: 0L
            record {
                usage.record(purpose, prefix + model, tokens?.inputTokenCount()?.toLong() ?: 0L, tokens?.outputTokenCount()?.toLong() ?: 0L, ms, ok = true, turnId = turnId, cachedTokens = cached, run = agentRun, sent = sent, provider = provider, thinking = thinking)
            }
            return response
        }
    }

    private fun record(write: () -> Unit) {
        // Recording failures are caught and printed, so a broken recorder never fails or retries a
        // model call.
        try {
            write()
        } catch (e: Throwable) {
            // Survive bookkeeping failures
            val msg = e.message.orEmpty().take(300)
            System.err.println("AI usage not recorded: ${e::class.simpleName}: $msg")
        }
    }

    private companion object {
        const val RETRIES = 1
        const val BACKOFF_MS = 2_000L
    }
}
