/*
 * Collects a fixed set of agent launch specs as vals on a singleton object, gathers them into one
 * list, and derives a map of those usable from chat. Each spec only pairs an `--agent=` id with
 * its executable, its ACP-mode arguments and the text shown for install, sign-in and resume;
 * nothing here runs a process. The list and map are computed once, when the object is first
 * touched, from the spec vals declared above them, so a spec is reachable through either
 * collection only once it is added to `all`.
 */
package com.altatix.ai.provider.acp

/**
 * The ACP agents `ai` can drive, keyed by its `--agent=` id.
 */
internal object AcpAgents {
    /**
     * Launched as `agy acp`. Its signInCommand is the bare executable, so sign-in happens on the
     * CLI's first interactive run, as the install text says.
     */
    val ANTIGRAVITY = AcpAgentSpec(
        id = "antigravity",
        chatProvider = "antigravity-cli",
        label = "Antigravity",
        command = "agy",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        site = "antigravity.google/docs/cli",
        install = "Install the Antigravity CLI and run `agy` once to sign in with Google.",
        installCommand = "curl -fsSL https://antigravity.google/cli/install.sh | bash",
        signInCommand = "agy",
        resumeArgs = "--conversation",
        sendsTo = "Google",
        subscription = true,
    )

    /**
     * The executable name differs from the id: id `cursor` runs `cursor-agent`, which takes ACP
     * mode as a subcommand rather than a flag.
     */
    val CURSOR = AcpAgentSpec(
        id = "cursor",
        chatProvider = "cursor-cli",
        label = "Cursor",
        command = "cursor-agent",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        site = "cursor.com/cli",
        install = "Install the Cursor CLI and run `cursor-agent login` once.",
        installCommand = "curl https://cursor.com/install -fsS | bash",
        signInCommand = "cursor-agent login",
        resumeArgs = "--resume",
        sendsTo = "Cursor",
        subscription = true,
    )

    /**
     * subscription is false because sendsTo names whatever provider OpenCode is set up with rather
     * than one fixed vendor.
     */
    val OPENCODE = AcpAgentSpec(
        id = "opencode",
        chatProvider = "opencode-cli",
        label = "OpenCode",
        command = "opencode",
        acpArgs = listOf("acp"),
        modelsArgs = listOf("models"),
        site = "opencode.ai",
        install = "Install OpenCode and run `opencode auth login` once.",
        installCommand = "npm install -g opencode-ai",
        signInCommand = "opencode auth login",
        resumeArgs = "--session",
        sendsTo = "the provider OpenCode is set up with",
        subscription = false,
    )

    /**
     * ACP mode is the `--acp` flag, and modelsArgs is null, so this agent offers no model listing
     * command.
     */
    val COPILOT = AcpAgentSpec(
        id = "copilot",
        chatProvider = "copilot-cli",
        label = "GitHub Copilot",
        command = "copilot",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        site = "github.com/features/copilot/cli",
        install = "Install the Copilot CLI and run `copilot` once, then `/login`.",
        installCommand = "npm install -g @github/copilot",
        signInCommand = "copilot",
        resumeArgs = "--resume",
        sendsTo = "GitHub",
        subscription = true,
    )

    /** Has no chat peer, so it is left out of [chat]. */
    val GEMINI = AcpAgentSpec(
        id = "gemini",
        chatProvider = null,
        label = "Gemini CLI",
        command = "gemini",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        site = "geminicli.com",
        install = "Install the Gemini CLI and run `gemini` once to sign in.",
        installCommand = "npm install -g @google/gemini-cli",
        signInCommand = "gemini",
        resumeArgs = "--resume",
        sendsTo = "Google",
        subscription = true,
    )

    /**
     * Uses the same flag style as GEMINI, but unlike GEMINI it has a chatProvider, so it is also a
     * key in `chat` as `qwen-cli`.
     */
    val QWEN = AcpAgentSpec(
        id = "qwen",
        chatProvider = "qwen-cli",
        label = "Qwen Code",
        command = "qwen",
        acpArgs = listOf("--acp"),
        modelsArgs = null,
        site = "qwenlm.github.io/qwen-code-docs",
        install = "Install Qwen Code and run `qwen` once to sign in.",
        installCommand = "npm install -g @qwen-code/qwen-code",
        signInCommand = "qwen",
        resumeArgs = "--resume",
        sendsTo = "Qwen",
        subscription = true,
    )

    /**
     * resumeArgs holds a subcommand and two flags in one String, whereas acpArgs keeps each
     * argument as a separate list element; subscription is false since Goose picks its provider
     * through `goose configure`.
     */
    val GOOSE = AcpAgentSpec(
        id = "goose",
        chatProvider = "goose-cli",
        label = "Goose",
        command = "goose",
        acpArgs = listOf("acp"),
        modelsArgs = null,
        site = "block.github.io/goose",
        install = "Install Goose and run `goose configure` once to pick its model provider.",
        installCommand = "brew install block-goose-cli",
        signInCommand = "goose configure",
        resumeArgs = "session --resume --session-id",
        sendsTo = "the provider Goose is set up with",
        subscription = false,
    )

    /**
     * The only spec whose ACP mode takes two arguments, giving the launch `grok agent stdio`.
     */
    val GROK = AcpAgentSpec(
        id = "grok",
        chatProvider = "grok-cli",
        label = "Grok",
        command = "grok",
        acpArgs = listOf("agent", "stdio"),
        modelsArgs = listOf("models"),
        site = "x.ai/cli",
        install = "Install Grok Build and run `grok` once to sign in with grok.com.",
        installCommand = "curl -fsSL https://x.ai/cli/install.sh | bash",
        signInCommand = "grok",
        resumeArgs = "--resume",
        sendsTo = "xAI",
        subscription = true,
    )

    /** Runs through its separate ACP adapter, which needs no extra arguments. */
    val PI = AcpAgentSpec(
        id = "pi",
        chatProvider = "pi-cli",
        label = "Pi",
        command = "pi-acp",
        acpArgs = emptyList(),
        modelsArgs = null,
        site = "github.com/earendil-works/pi",
        install = "Install Pi and its ACP adapter, then run `pi` once and `/login` to pick its model provider.",
        installCommand = "npm install -g @earendil-works/pi-coding-agent pi-acp",
        signInCommand = "pi",
        resumeArgs = "--session",
        sendsTo = "the provider Pi is set up with",
        subscription = false,
        resumeCommand = "pi",
    )

    /**
     * This list must stay below the spec vals: object properties initialize top to bottom, so
     * placed above them it would capture still-unset (null) references. Its order is declaration
     * order, and a spec left out of it is also missing from `chat`.
     */
    val all: List<AcpAgentSpec> = listOf(
        ANTIGRAVITY, CURSOR, OPENCODE, COPILOT, GEMINI, QWEN, GOOSE, GROK, PI,
    )

    /**
     * The ACP agents `ai chat` can also drive, keyed by the `claude`-style provider id it accepts
     * (`qwen-cli`, `antigravity-cli`, ...). chatProvider ids must stay unique across [all]: this is
     * built with toMap, so a second spec with the same id silently replaces the first.
     */
    val chat: Map<String, AcpAgentSpec> =
        all.mapNotNull { spec -> spec.chatProvider?.let { it to spec } }.toMap()
}
