package com.branera.budget.runtime

data class RuntimeSnapshot(
    val features: Map<String, RemoteFeatureRow> = emptyMap(),
    val pages: Map<String, RuntimePageRow> = emptyMap(),
    val source: String = "local-safe-defaults",
) {
    /**
     * Unknown, disabled or below-minVersionCode features are off; a rolloutPercent at or below 0
     * is off, and at or above 100 is on.
     */
    fun isActive(featureKey: String, versionCode: Int, rolloutSeed: String): Boolean {
        val feature = features[featureKey] ?: return false
        if (!feature.enabled) return false
        if (versionCode < feature.minVersionCode) return false
        if (feature.rolloutPercent <= 0) return false
        if (feature.rolloutPercent >= 100) return true
        // Stable bucket in 0..99 derived from the seed, so a given seed always gets the same rollout decision
        val seededValue = Math.floorMod(rolloutSeed.hashCode(), 100)
        // For example, percent 25 admits buckets 0..24.
        return seededValue < feature.rolloutPercent
    }
}
