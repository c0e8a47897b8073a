package com.altatix.ai

/**
 * These models under the configured model and thinking level; a blank configured model leaves
 * the model unchosen.
 */
fun AiModels.configured(): AiModels = choosing(
    ModelChoice(model = settings.model.takeIf(String::isNotBlank), thinking = settings.thinking),
)
