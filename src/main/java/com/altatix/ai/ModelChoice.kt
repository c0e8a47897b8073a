package com.altatix.ai

/**
 * What to ask the model with: its name, and how much it thinks before answering.
 *
 * [ModelChoice.NONE] sets neither.
 */
data class ModelChoice(val model: String? = null, val thinking: String? = null) {
    companion object {
        /**
         * Equal to any ModelChoice built with no arguments, since it is a data class.
         */
        val NONE = ModelChoice()
    }
}
