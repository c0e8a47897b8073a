package com.altatix.ai.turn

/**
 * How a turn ended, and the text it ended with.
 *
 * One turn ends one of five ways, given by [Kind].
 */
data class TurnEnd(val kind: Kind, val text: String) {

    /**
     * Five ways a turn can end; text carries what it ended with.
     */
    enum class Kind { ANSWERED, COMPOSED, TRUNCATED, EMPTY, OUT_OF_STEPS }
}
