/*
 * Answers one question about a folder from the command line. It builds credentials, a usage
 * recorder and provider models from a data folder, and prints which providers are ready. A reading
 * author then reads the folder through file tools and streams its answer, and the run ends by
 * listing the model calls recorded for this turn. The credentials and the models refer to each
 * other, so credentials.models is set right after the models are built and before anything else
 * uses them.
 */
package com.altatix.ai.example

import com.altatix.ai.AiCredentials
import com.altatix.ai.AiSettings
import com.altatix.ai.KeyStore
import com.altatix.ai.ProviderModels
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.LoopWording
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.readingFolder
import com.altatix.ai.session.FileTools
import com.altatix.ai.usage.Pricing
import com.altatix.ai.usage.UsageRecorder
import com.altatix.ai.usage.asAgent
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Explains a folder: `ExplainFolder <folder> <question> [data folder]`, wired the way the app
 * wires the library.
 */
fun main(args: Array<String>) = runBlocking {
    // The folder and the question are both required. Exit code 2 marks wrong usage, and exit code
    // 1 means no ready provider.
    if (args.size < 2) {
        System.err.println("Usage: ExplainFolder <folder> <question> [data folder]")
        exitProcess(2)
    }
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    val question = args[1]
    // Without a third argument the data folder is .altatix-ai under the user's home.
    // createDirectories also returns the path when the folder already exists.
    val data = Files.createDirectories(Path.of(args.getOrNull(2) ?: "${System.getProperty("user.home")}/.altatix-ai"))

    // The settings: what was saved in the app over what the environment starts with.
    val credentials = AiCredentials(KeyStore(data.resolve("keys.json")), AiSettings.fromEnvironment())
    val usage = UsageRecorder(SqliteDatabase(data.resolve("usage.db")), Pricing.load(data.resolve("pricing.json")))
    val models = ProviderModels(
        credentials.effective(), usage, keyEditable = true, cliDir = data.resolve("cli"), apiKey = credentials::apiKey,
    )
    credentials.models = models

    val status = models.status()
    println("Provider: ${status.provider}, model ${status.model}, ${if (status.available) "ready" else "not ready"}")
    status.providers.forEach { println("  ${it.label}: ${if (it.ready) "ready" else "not ready"} (${it.detail.orEmpty()})") }
    // The per-provider lines are printed first, so the user sees why the run stops here when the
    // chosen provider is not ready.
    if (!status.available) exitProcess(1)

    // The file list is every regular file under root as a slash-joined relative path. Any path
    // with a segment starting with "." is dropped, so both .git/config and a/.env are left out.
    // The list is sorted for a stable order. read resolves against root and yields null instead of
    // throwing when a file cannot be read.
    val tools = FileTools(
        files = {
            Files.walk(root).use { paths ->
                paths.filter { it.isRegularFile() }
                    .map { root.relativize(it).joinToString("/") }
                    .filter { path -> path.split('/').none { it.startsWith(".") } }
                    .sorted().toList()
            }
        },
        read = { path -> runCatching { root.resolve(path).readText() }.getOrNull() },
    ).all()
    val author = ReadingAuthor(
        models,
        wording = LoopWording(
            reading = "explain-reading",
            writing = "explain",
            writeNow = "Stop reading now and write the answer from what you read.",
            guide = { rounds, names, _ ->
                "Read the folder with ${names.joinToString()} in up to $rounds steps, then answer the question."
            },
        ),
    )

    // The same id goes to asAgent and later to usage.turnCalls, so only this run's calls are
    // listed.
    val turn = UUID.randomUUID().toString()
    println("\nAnswer:")
    asAgent("explain", turn) {
        // Inside readingFolder a CLI provider may read the folder itself; its reads are printed too.
        readingFolder(root, onRead = { read -> if (read.text.isNotBlank()) println("\n[${read.kind}] ${read.text}") }) {
            // rounds = 6 caps the reading steps. Answer text is printed as it streams with no
            // added newlines, while each tool read starts its own line tagged with the tool name.
            author.draft(
                AuthorRequest(
                    system = "You explain code. Answer the question about the folder from what you read in it.",
                    prompt = question,
                    rounds = 6,
                    tools = tools,
                ),
                onText = { print(it) },
                onRead = { read -> println("\n[${read.tool}] ${read.arguments}") },
            )
        }
    }
    println("\n\nModel calls:")
    usage.turnCalls(turn).forEach { call ->
        val cost = call.costUsd?.let { "$%.6f".format(it) } ?: "no price"
        println("  ${call.purpose}: ${call.model}, ${call.inputTokens} in, ${call.outputTokens} out, $cost${if (call.ok) "" else " (failed: ${call.failure})"}")
    }
}
