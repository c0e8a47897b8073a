package com.altatix.ai.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.CountedModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelUse
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionStep
import com.altatix.ai.usage.asAgentRun
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

/**
 * An [Author] that reads the thing it is writing about. When a request investigates, the author
 * reads through the tools passed in as [AuthorRequest.tools] and then writes from the reading.
 *
 * Every tool call is admitted by the *effect* of the tool: a tool that acts is refused, so the
 * author only ever reads.
 *
 * A request that does not investigate goes straight to a plain generation, reading nothing. When
 * the investigated path ends without a written draft, it also falls back to that plain generation;
 * a model failure is raised as an [AiFailure].
 *
 * @param base provides the client; calls through it are counted.
 * @param notesAt sets the size of the session's window.
 * @param reading the (model, thinking) pair that holds the reading; by default the light model
 *   with [READING_THINKING].
 * @param wording the words the reading and the writing speak in.
 */
class ReadingAuthor(
    private val base: AiModels,
    private val notesAt: Int = 40_000,
    private val reading: ModelChoice = ModelChoice(base.settings.lightModel, READING_THINKING),
    private val wording: LoopWording,
) : Author {

    override suspend fun draft(
        request: AuthorRequest,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
        onCall: (ModelUse) -> Unit,
        onReading: (String) -> Unit,
    ): String = asAgentRun(wording.writing) {
        // Both paths share these counted models, so a plain fallback after a failed investigation
        // is still reported to onCall.
        val models: AiModels = CountedModels(base, onCall)
        if (!request.investigates) return@asAgentRun plain(models, request, onText)

        val reader = reader(models)
        val tools = request.tools
        val author = agent(wording.writing, models) {
            // The identity check tells whether the reader made its own models; when it did, the
            // session is labelled as reading and hands the reading to those models.
            purpose(if (reader !== models) wording.reading else wording.writing)
            instructions(request.system + "\n\n" + wording.guide(request.rounds, tools.map { it.name }, request.playbook))
            tools(tools)
            // The rounds after the first come to request.rounds minus one, so a request of 5
            // rounds allows 4 more. Calls are left without a limit, and reads are bounded instead.
            budget(
                SessionBudget(
                    actions = Int.MAX_VALUE,
                    request.rounds - 1,
                    MILLIS,
                    readChars = READ_BUDGET,
                    readsPerStep = MAX_READS_PER_ROUND,
                )
            )
            parallelReads()
            // The refusal looks only at the tool's effect, never at its arguments, so every tool
            // that acts is turned away on every call.
            admission { _, tool ->
                if (tool.effect.acts) AdmissionDecision.Refuse("an author only reads; nothing is changed while it writes.")
                else AdmissionDecision.Admit
            }
            // With the default notesAt of 40,000, these limits come to 3,333 and 10,000.
            window(1, notesAt / 12, notesAt / 4)
            if (reader !== models) reading(reader)
            writes(wording.writeNow, wording.writing)
        }
        val end = author.run(request.prompt, watch = reads(onRead), onText = onText, onReading = onReading)
        // A model failure is raised rather than falling back, so only an empty or blank draft
        // leads to the plain pass.
        if (end.reason == "model") throw AiFailure("MODEL_FAILED", end.summary ?: "The model failed.")
        end.written?.takeIf(String::isNotBlank) ?: plain(models, request, onText)
    }

    /** The models to read on: [reading] where it differs from what [models] already use. */
    private fun reader(models: AiModels): AiModels {
        // Blank values and values equal to the current settings count as no change, so a reading
        // choice that matches the writer returns the same models and no separate reading purpose
        // is set.
        val model = reading.model?.trim()?.takeIf { it.isNotEmpty() && it != models.settings.model }
        val thinking = reading.thinking?.trim()?.lowercase()
            ?.takeIf { it.isNotEmpty() && it != models.settings.thinking }
        if (model == null && thinking == null) return models
        // When the choice cannot be made, it reads on the given models.
        return runCatching { models.choosing(ModelChoice(model, thinking)) }.getOrNull() ?: models
    }

    /** Hands each successful read to [onRead], in order: the tool, its arguments and what was said before it. */
    private fun reads(onRead: (ToolRead) -> Unit): suspend (SessionStep) -> Unit {
        var said: String? = null
        val asked = ArrayDeque<Pair<String, String>>()
        return { step ->
            when (step.kind) {
                SessionStep.SAID -> said = step.text
                SessionStep.TOOL -> asked.addLast(step.tool.orEmpty() to step.text)
                SessionStep.RESULT -> {
                    // Results are matched to tool calls first-in, first-out, so this relies on
                    // each result arriving in the order its call was made. A result with no call
                    // still waiting is dropped.
                    asked.removeFirstOrNull()?.let { (tool, arguments) ->
                        if (step.text == ToolStatus.SUCCESS.label) {
                            onRead(ToolRead(tool, arguments, said?.take(SAID), step.result?.outputs ?: emptyList()))
                            // What was said is handed to one read only; later reads in the same
                            // turn get null until the model speaks again.
                            said = null
                        }
                    }
                }
            }
        }
    }

    /** One writing pass over the inputs, without reading. */
    private suspend fun plain(models: AiModels, request: AuthorRequest, onText: (String) -> Unit): String {
        // The job is read once here, so the stream stops when the calling coroutine is cancelled.
        val job = currentCoroutineContext().job
        return models.stream(
            purpose = wording.writing,
            request = ChatRequest.builder()
                .messages(SystemMessage.from(request.system), UserMessage.from(request.prompt))
                .build(),
            cancelled = { job.isCancelled },
            onText = onText,
        ).aiMessage().text().orEmpty()
    }

    companion object {
        /** The read budget handed to the reading session. */
        const val READ_BUDGET = 80_000

        /** Wall-clock limit of the reading session, in milliseconds. */
        const val MILLIS = 600_000L

        /** Most reads in one round. */
        const val MAX_READS_PER_ROUND = 8

        /** How much of what was said about a read is offered, in characters. */
        const val SAID = 400

        /** Thinking level of the default reading model. */
        const val READING_THINKING = "low"
    }
}
