/*
 * Carries a step's round, round count and last flag into TurnSteering.plan.
 */
package com.altatix.ai.turn

data class TurnStep(val round: Int, val rounds: Int, val last: Boolean)
