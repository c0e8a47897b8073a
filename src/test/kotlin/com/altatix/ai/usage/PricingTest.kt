/*
 * Checks how Pricing looks up prices: the longest matching prefix of a case-folded name, the free
 * CLI and local prefixes, dated prices that switch over on an injected clock, and JSON overrides
 * on top of BUILT_IN with a fallback when the file is unreadable or missing. The clock is a lambda
 * that the price lookups call, so a test can move the date between lookups.
 */
package com.altatix.ai.usage

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PricingTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `a model takes the longest prefix's price and the unmetered prefixes cost nothing`() {
        val pricing = Pricing(Pricing.BUILT_IN, "built-in")

        // The flash-lite prefix is longer than plain flash, so it wins: 0.10, not 0.30.
        assertEquals(0.10, pricing.price("gemini-2.5-flash-lite-preview")?.inputPerMillion)
        // The "models/" part and the capitals do not stop the lookup from finding the flash price.
        assertEquals(0.30, pricing.price("models/Gemini-2.5-Flash")?.inputPerMillion)
        // (1 000 × 2.50 + 2 000 × 15.00) / 1e6 = 32 500 / 1e6 = 0.0325 dollars.
        assertEquals((1_000 * 2.50 + 2_000 * 15.00) / 1e6, pricing.cost("gpt-5.4", 1_000, 2_000)!!, 1e-12)
        // An unknown model costs null, not zero.
        assertNull(pricing.cost("gpt-9", 1_000, 2_000))
        for (free in listOf("claude-cli/opus", "codex-cli/gpt-5.4", "gemini-cli/x", "local/llama3", "qwen-cli/qwen3"))
            assertEquals(0.0, pricing.cost(free, 1_000, 2_000), free)
        // OpenCode is not a subscription: its models are not free, and unknown here.
        assertNull(pricing.cost("opencode-cli/gpt-5.4", 1_000, 2_000))
    }

    @Test
    fun `a dated price switches after its until day`() {
        var today = LocalDate.of(2026, 12, 31)
        // The lambda reads the var today, so changing today changes the date used by later
        // lookups.
        val pricing = Pricing(Pricing.BUILT_IN, "built-in") { today }

        // On the until day itself the old price still holds; it switches the day after.
        assertEquals(0.75, pricing.price("gemini-3.8-flash")?.inputPerMillion)
        today = today.plusDays(1)
        assertEquals(1.50, pricing.price("gemini-3.8-flash")?.inputPerMillion)
        assertEquals(7.50, pricing.current().getValue("gemini-3.6-flash").outputPerMillion)
    }

    @Test
    fun `a file overrides entries by lowercased key, and an unreadable one falls back to the built-in table`() {
        val file = dir.resolve("prices.json")
        // The upper-case key still overrides gpt-5.4, and with the clock at 2026-02-01, one day
        // after acme-'s until date, its "then" price applies.
        Files.writeString(file, """{"GPT-5.4": {"inputPerMillion": 1.0, "outputPerMillion": 2.0},
            "acme-": {"inputPerMillion": 3.0, "outputPerMillion": 4.0, "until": "2026-01-31",
                      "then": {"inputPerMillion": 5.0, "outputPerMillion": 6.0}}}""")
        val loaded = Pricing.load(file) { LocalDate.of(2026, 2, 1) }

        assertEquals(1.0, loaded.price("gpt-5.4")?.inputPerMillion)
        assertEquals(5.0, loaded.price("acme-large")?.inputPerMillion)
        // Models the file does not mention keep their built-in price.
        assertEquals(0.40, loaded.price("gpt-4.1-mini")?.inputPerMillion)
        assertEquals(file.toString(), loaded.source)

        Files.writeString(file, "{not json")
        val fallback = Pricing.load(file)
        assertEquals(Pricing.BUILT_IN, fallback.prices)
        assertTrue("could not be read" in fallback.source)
        // A missing file falls back quietly, with "built-in" as its source, unlike a malformed
        // one.
        assertEquals("built-in", Pricing.load(dir.resolve("missing.json")).source)
    }
}
