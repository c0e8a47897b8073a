package com.altatix.ai.usage

import com.altatix.ai.Json
import com.altatix.ai.provider.acp.AcpAgents
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.Locale

/**
 * The token [Price]s AI models are metered at, per model family, in currency
 * units per 1M tokens.
 *
 * - **[BUILT_IN]** ships list prices, so cost works with zero setup. A
 *   subscription (Claude/Codex/Gemini *CLI*) is not metered per token and is
 *   therefore [UNMETERED], priced at zero.
 * - Lookup takes the exact model id first, else the longest matching prefix.
 * - Entries can be overridden from a file; see [load].
 *
 * Prices are taken at face value — no batch or context-cache discounts.
 */
class Pricing(
    /** Model id or prefix → price. */
    val prices: Map<String, Price>,
    /** Where the table came from. */
    val source: String,
    /** "Today", as a [LocalDate]; injectable. */
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    /**
     * The [Price] in force right now for [model], or null when its prices are
     * unknown. Resolution itself does not move over time — the lookup below is
     * the point at which a schedule's boundary is applied.
     */
    fun price(model: String): Price? {
        // Lowercasing here is why file keys are lowercased in load; "models/Gemini-3-Flash" looks
        // up "gemini-3-flash".
        val id = model.removePrefix("models/").lowercase()
        // models/ is the Gemini API id prefix.
        // Subscription and local models are priced at zero.
        if (UNMETERED.any { id.startsWith(it) }) return FREE
        // An exact key wins over any prefix; otherwise the longest prefix wins, so
        // "gemini-2.5-flash-lite-x" takes the flash-lite price, not the "gemini-2.5-flash" one.
        // The result is resolved against today's date.
        return (prices[id] ?: prices.entries
            .filter { id.startsWith(it.key) }
            .maxByOrNull { it.key.length }?.value)
            ?.on(today())
    }

    /** The [Price] in force now, for every model in the table at once. */
    fun current(): Map<String, Price> {
        // Read the date once so every entry is resolved against the same day.
        val day = today()
        return prices.mapValues { (_, schedule) -> schedule.on(day) }
    }

    // Null when the model has no known price, so an unknown model is never shown as free.
    fun cost(model: String, inputTokens: Long, outputTokens: Long): Double? {
        val p = price(model) ?: return null
        // Prices are per million tokens: 1,000 input and 2,000 output at 2.50/15.00 gives (2,500 +
        // 30,000) / 1e6 = 0.0325.
        return (inputTokens * p.inputPerMillion + outputTokens * p.outputPerMillion) / 1_000_000.0
    }

    companion object {
        // The model-id prefixes that do not bill per token: the CLIs, local models and the ACP
        // agents, which are derived from the agent registry rather than repeated here: flagging
        // an agent "subscription = true" is enough to make its models unmetered.
        val UNMETERED = listOf(
            "claude-cli/", "codex-cli/", "gemini-cli/",
            "local/", // local models
        ) + AcpAgents.chat.filterValues { it.subscription }.keys.map { "$it/" }

        // Zero price for unmetered models.
        private val FREE = Price(0.0, 0.0)

        // Gemini 3.x Flash introductory price, raised to the later rate after this date.
        private val FLASH_INTRO_ENDS: LocalDate = LocalDate.of(2026, 12, 31)

        /**
         * Before FLASH_INTRO_ENDS this charges 0.75/3.75; after it, the 1.50/7.50 rate applies.
         */
        private val FLASH = Price(
            inputPerMillion = 0.75,
            outputPerMillion = 3.75,
            until = FLASH_INTRO_ENDS,
            then = Price(inputPerMillion = 1.50, outputPerMillion = 7.50),
        )

        /** Per-1M-token list prices. */
        val BUILT_IN: Map<String, Price> = mapOf(
            "gpt-5.4" to Price(2.50, 15.00),
            "gpt-4.1-mini" to Price(0.40, 1.60),
            "gemini-3.8-flash" to FLASH,
            "gemini-3.7-flash" to FLASH,
            "gemini-3.6-flash" to FLASH,
            "gemini-3.5-flash-lite" to Price(0.30, 2.50),
            "gemini-3-flash" to Price(0.50, 3.00),
            "gemini-2.5-pro" to Price(1.25, 10.00),
            "gemini-2.5-flash" to Price(0.30, 2.50),
            "gemini-2.5-flash-lite" to Price(0.10, 0.40),
        )

        /**
         * Loads [file] if it exists (overriding [BUILT_IN] by key), else uses
         * [BUILT_IN]. A malformed override is ignored with a warning rather
         * than breaking cost display.
         */
        fun load(file: Path, today: () -> LocalDate = { LocalDate.now() }): Pricing {
            // A missing file, or a path that is a directory, silently falls back to the built-in
            // table.
            if (!Files.isRegularFile(file)) return Pricing(BUILT_IN, "built-in", today)
            return try {
                // Custom entries replace built-in ones with the same lowercased key; other
                // built-in keys stay.
                val custom: Map<String, Price> = Json.mapper.readValue(
                    Files.readString(file),
                    object : tools.jackson.core.type.TypeReference<Map<String, Price>>() {},
                )
                // Lowercase so a mixed-case key like "GPT-5" matches (lookup lowercases the model).
                Pricing(BUILT_IN + custom.mapKeys { it.key.lowercase() }, file.toString(), today)
            } catch (e: Exception) {
                // Message is cut to 200 characters to keep the warning to one short line.
                System.err.println("Ignoring $file: ${e.message?.take(200)}")
                Pricing(BUILT_IN, "built-in ($file could not be read)", today)
            }
        }
    }
}
