/*
 * Labelled allocated and spent amounts, as doubles, with their currency.
 */
package com.branera.budget.pots

internal data class PotHistory(
    val label: String,
    val currency: String,
    val allocatedValue: Double,
    val spentValue: Double,
)
