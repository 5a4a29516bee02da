/*
 * Holds a user's plan and derives from it premium status, quota checks, a display label and expiry
 * dates. Only `name` decides premium, while the entitlement fields separate trials from expired
 * plans. The expiry helpers build on one another: the stored text becomes an instant, then a local
 * date in a zone, then whole days left.
 */
package com.branera.budget.plan

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class BudgetPlan(
    val name: String = "free",
    val limits: Map<String, Int> = emptyMap(),
    val premiumUntil: String? = null,
    val entitlementPlan: String = "free",
    val entitlementSource: String = "default_free",
    val isAdmin: Boolean = false
) {
    val isPremium: Boolean
        get() = name == "premium"

    val isTrial: Boolean
        get() = isPremium && entitlementSource.startsWith("trial_")

    /**
     * An expired trial needs all three: no longer premium, a trial source, and an expiry still
     * recorded.
     */
    val hasExpiredTrial: Boolean
        get() = !isPremium && entitlementSource.startsWith("trial_") && premiumUntil != null

    val hasExpiredTimedPremium: Boolean
        get() = !isPremium && entitlementPlan == "premium" && premiumUntil != null

    fun limit(key: String): Int = limits[key] ?: 0

    fun unlimited(key: String): Boolean = isPremium || limit(key) < 0

    /**
     * A missing key reads as 0, so a free plan with no such key never allows anything. A negative
     * limit means no cap. With a limit of 3, used 2 is allowed and used 3 is not.
     */
    fun allows(key: String, used: Int): Boolean {
        val value = limit(key)
        return isPremium || value < 0 || used < value
    }

    /**
     * `isTrial` must come before `isPremium` because every trial is also premium.
     */
    fun label(): String = when {
        isTrial -> "Pro Trial"
        isPremium -> "Premium"
        hasExpiredTrial -> "Trial expired"
        else -> "Free"
    }

    fun premiumExpiryInstant(): Instant? {
        val raw = premiumUntil ?: return null

        // Tries UTC text ending in Z first, then text with an offset such as +02:00. Gives null
        // when neither parses.
        return runCatching { Instant.parse(raw) }
            .getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }
                .getOrNull()
    }

    fun premiumExpiryDate(zoneId: ZoneId = ZoneId.systemDefault()): LocalDate? {
        return premiumExpiryInstant()
            ?.atZone(zoneId)
            ?.toLocalDate()
    }

    fun premiumDaysRemaining(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Long? {
        val expiryDate = premiumExpiryDate(zoneId) ?: return null
        val today = now.atZone(zoneId).toLocalDate()

        // Counts calendar days, so today on the 10th and expiry on the 12th gives 2. Past dates
        // clamp to 0.
        return ChronoUnit.DAYS
            .between(today, expiryDate)
            .coerceAtLeast(0L)
    }
}
