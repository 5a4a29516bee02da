package com.branera.budget.pots

/**
 * Amounts are Longs in minor units, and the lock fields default to unlocked or null.
 */
internal data class PotSummary(
    val id: String,
    val name: String,
    val categoryId: String,
    val currency: String,
    val allocatedMinor: Long,
    val spentMinor: Long,
    val remainingMinor: Long,
    val premiumExtra: Boolean = false,
    val locked: Boolean = false,
    val premiumUntil: String? = null,
    val lockMessage: String? = null,
) {
    // A premium pot with an end date is held by the paid plan; one without is kept locally.
    val heldByMoneyPlan: Boolean get() = premiumUntil != null
}
