/*
 * Holds privacy settings; the defaults apply when a bundle supplies no privacy manifest.
 */
package com.branera.budget.privacy

data class RuntimePrivacyPolicy(
    val requirePinToReveal: Boolean = true,
    val revealTimeoutSeconds: Int = 60,
    val potsAlwaysVisible: Boolean = true,
)
