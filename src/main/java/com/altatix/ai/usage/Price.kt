package com.altatix.ai.usage

import java.time.LocalDate

/**
 * Per-million-token prices in USD.
 *
 * [until] and [then] re-price a model from a date.
 */
data class Price(
  val inputPerMillion: Double,
  val outputPerMillion: Double,
  /** Inclusive. Null means the rate never changes; [then] applies from the day after [until]. */
  val until: LocalDate? = null,
  /** The rate charged after [until]. */
  val then: Price? = null,
) {

  /** The price a call on [day] is stamped with. */
  fun on(day: LocalDate): Price =
    if (until != null && then != null && day.isAfter(until)) then.on(day)
    else Price(inputPerMillion, outputPerMillion)
}
