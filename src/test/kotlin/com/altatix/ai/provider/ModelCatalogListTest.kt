/*
 * Checks the model lists that ModelCatalog returns for each provider id, each tagged with a source
 * of curated, cli or live. Curated lists carry CURATED_AS_OF. The codex-cli list reads a models
 * cache and config.toml from the CODEX_HOME folder given in the environment map. The gemini list
 * comes from a fetch function that gets the key and returns the response body, and both fall back
 * on curated lists when nothing can be read.
 */
package com.altatix.ai.provider

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The model lists a settings tab shows, per provider. */
class ModelCatalogListTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `openai, claude-cli and gemini-cli give their curated lists with their dates`() {
        val openai = ModelCatalog.list("openai", null, emptyMap())
        assertEquals(listOf("curated", "2026-11-13"), listOf(openai.source, openai.asOf))
        assertEquals(listOf("gpt-5.4", "gpt-4.1-mini"), openai.models.map { it.id })
        // The CLI providers must return exactly the shared constant lists, so editing
        // ModelCatalog.CLAUDE or GEMINI_CLI changes these results as well.
        for ((provider, models) in listOf("claude-cli" to ModelCatalog.CLAUDE, "gemini-cli" to ModelCatalog.GEMINI_CLI)) {
            val list = ModelCatalog.list(provider, null, emptyMap())
            assertEquals(listOf(provider, "curated", ModelCatalog.CURATED_AS_OF), listOf(list.provider, list.source, list.asOf))
            assertEquals(models, list.models)
        }
    }

    @Test
    fun `codex-cli lists the models its cache keeps, after the model its config names`() {
        // The cache entries exercise the filters: the hidden entry and the empty slug are left
        // out. The rest are ordered by priority, lowest first, with display_name as the label and
        // description as the detail.
        Files.writeString(
            dir.resolve("models_cache.json"),
            """{"fetched_at": "2026-03-04T05:06:07Z", "models": [
              {"slug": "gpt-5-codex", "display_name": "GPT-5 Codex", "priority": 2},
              {"slug": "gpt-5", "description": "General", "priority": 1},
              {"slug": "hidden-one", "visibility": "hide", "priority": 0},
              {"slug": "", "priority": 3}]}""",
        )
        // The model line fills the detail of the default option; the comment line before it is
        // skipped.
        Files.writeString(dir.resolve("config.toml"), "# mine\nmodel = \"gpt-5-codex\"\n")
        val codex = ModelCatalog.list("codex-cli", null, mapOf("CODEX_HOME" to dir.toString()))
        // The cache's fetched_at timestamp is cut to its date for asOf.
        assertEquals(listOf("cli", "2026-03-04"), listOf(codex.source, codex.asOf))
        assertEquals(
            listOf(
                ModelOption("default", "As the CLI is configured", "gpt-5-codex, from ~/.codex/config.toml"),
                ModelOption("gpt-5", null, "General"),
                ModelOption("gpt-5-codex", "GPT-5 Codex"),
            ),
            codex.models,
        )
        // A CODEX_HOME folder with no files still gives the default option, under the curated
        // source and date.
        val fresh = ModelCatalog.list("codex-cli", null, mapOf("CODEX_HOME" to dir.resolve("none").toString()))
        assertEquals(listOf("curated", ModelCatalog.CURATED_AS_OF, listOf("default")), listOf(fresh.source, fresh.asOf, fresh.models.map { it.id }))
    }

    @Test
    fun `gemini lists the API's chat models live and marks older versions`() {
        val key = "gemini-stand-in-key-0123"
        StandInServer("gemini-server", "--key", key).use { server ->
            val base = server.url
            // The fetch function sends the key it is given in the x-goog-api-key header to the
            // local server's models url, and that server was started with the same key.
            val gemini = ModelCatalog.gemini(key) { given ->
                val request = HttpRequest.newBuilder(URI.create("$base/models?pageSize=1000")).header("x-goog-api-key", given).build()
                HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
            }
            assertEquals("live", gemini.source)
            // Only chat models come back, in the server's order, and the older flag is set on the
            // 2.0 model alone.
            assertEquals(
                listOf("gemini-2.5-pro" to false, "gemini-2.5-flash" to false, "gemini-2.5-flash-lite" to false, "gemini-2.0-flash" to true),
                gemini.models.map { it.id to it.older },
            )
            assertEquals("Gemini 2.5 Pro", gemini.models.first().label)
        }
    }

    @Test
    fun `gemini falls back on the curated list with no key or no answer`() {
        // A blank key counts as no key, so no fetch is tried and the curated list comes with a
        // note asking for a key.
        val keyless = ModelCatalog.list("gemini", " ")
        assertEquals(listOf("curated", ModelCatalog.CURATED_AS_OF, "Add a key to see every model it can use."), listOf(keyless.source, keyless.asOf, keyless.note))
        assertEquals(ModelCatalog.GEMINI_API, keyless.models)

        // A fetch that throws gives the curated list, with a note naming the exception's simple
        // class name.
        val silent = ModelCatalog.gemini("a-key") { throw IOException("offline") }
        assertEquals(listOf("curated", "The Gemini API did not answer (IOException); showing a curated list."), listOf(silent.source, silent.note))
        assertEquals(ModelCatalog.GEMINI_API, silent.models)
    }
}
