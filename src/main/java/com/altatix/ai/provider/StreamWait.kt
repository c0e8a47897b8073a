package com.altatix.ai.provider

import com.altatix.ai.AiFailure
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialThinking
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal object StreamWait {
    /**
     * Block until a streamed response completes, handing each token to [onText].
     *
     * [quiet] is a STALL deadline, not a total-time deadline: every partial response, and every
     * thinking token, resets it, so a model that keeps producing is never cut off. Only complete
     * silence for that long throws [stalled]. Tokens are handed over on THIS thread in order.
     * Cancellation throws an `AI_STOPPED` failure.
     */
    fun await(
        start: (StreamingChatResponseHandler) -> Unit,
        quiet: Duration,
        stalled: () -> AiFailure,
        cancelled: () -> Boolean,
        onText: (String) -> Unit,
    ): ChatResponse {
        val done = CompletableFuture<ChatResponse>()
        // Starts at call time, so a stream that never produces anything stalls after one quiet
        // window.
        val lastSignal = AtomicLong(System.nanoTime())
        val pending = LinkedBlockingQueue<String>()
        val open = AtomicBoolean(true)

        start(
            object : StreamingChatResponseHandler {
                override fun onPartialResponse(partialResponse: String) {
                    lastSignal.set(System.nanoTime())
                    // Tokens arriving after the loop exits are dropped rather than queued, so the
                    // queue cleared in the finally block stays empty.
                    if (open.get()) pending.offer(partialResponse)
                }

                // Thinking counts as activity, so a model that thinks for longer than the quiet
                // window is not cut off. The thinking text is not passed to onText.
                override fun onPartialThinking(partialThinking: PartialThinking) {
                    lastSignal.set(System.nanoTime())
                }

                override fun onCompleteResponse(completeResponse: ChatResponse) {
                    done.complete(completeResponse)
                }

                override fun onError(error: Throwable) {
                    done.completeExceptionally(error)
                }
            },
        )

        try {
            while (true) {
                if (cancelled()) throw AiFailure("AI_STOPPED", "Stopped.")
                // The stall check is skipped once the response is complete, so a slow drain of
                // queued tokens after completion never throws the stall failure.
                if (!done.isDone && System.nanoTime() - lastSignal.get() > quiet.toNanos()) {
                    throw stalled()
                }
                // The 100 ms poll bounds how late cancellation and stall are noticed; with a quiet
                // window of 30 seconds, a stall is thrown at most about 100 ms after it expires.
                val token = pending.poll(100, TimeUnit.MILLISECONDS)
                if (token != null) {
                    onText(token)
                } else if (done.isDone) {
                    // Once the response is complete, hand over what is still queued without
                    // waiting again.
                    generateSequence { pending.poll() }.forEach(onText)
                    return try {
                        done.get()
                    } catch (e: ExecutionException) {
                        // The handler's own error is rethrown unwrapped, so callers see the
                        // provider failure rather than an ExecutionException.
                        throw e.cause ?: e
                    }
                }
            }
        } finally {
            // Stop queueing new tokens, clear whatever was left un-emitted, then cancel the
            // pending response.
            open.set(false)
            pending.clear()
            // This stops the result from being used; any close of the provider stream is left to
            // the handler side.
            done.cancel(true)
        }
    }
}
