package com.altatix.ai.provider.acp

/**
 * One ACP agent's launch recipe and install/sign-in help.
 *
 * @property id the `ai --agent=<id>` value
 * @property chatProvider the `claude`-style id `ai chat` accepts for this agent's CLI, or null when
 *   the CLI has no chat peer
 * @property label human name for messages
 * @property command executable on PATH
 * @property acpArgs arguments that put [command] into ACP server mode
 * @property modelsArgs arguments that print its available models, or null when it lists none
 * @property site where to install [command] and verify what it sends
 * @property install what to tell the user when [command] is missing
 * @property installCommand a copy-paste shell one-liner that installs [command]
 * @property signInCommand the shell command that signs [command] in
 * @property resumeArgs how this agent continues a past session
 * @property sendsTo who the user's prompts and code are sent to
 * @property subscription true when [sendsTo] is the vendor whose subscription this CLI uses, false
 *   when the code leaves for whatever provider the CLI is set up with
 * @property resumeCommand the agent's own session-listing command when it has one, null when it
 *   resumes only by a session id
 */
internal data class AcpAgentSpec(
    val id: String,
    val chatProvider: String?,
    val label: String,
    val command: String,
    val acpArgs: List<String>,
    val modelsArgs: List<String>?,
    val site: String,
    val install: String,
    val installCommand: String,
    val signInCommand: String,
    val resumeArgs: String,
    val sendsTo: String,
    val subscription: Boolean,
    val resumeCommand: String? = null,
)
