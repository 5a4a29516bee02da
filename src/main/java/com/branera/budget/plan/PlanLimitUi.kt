/*
 * Turns an error's message into a plan-limit notice, or null when it is not one, and shows a
 * notice in a dialog. The label "Premium item" links both halves: the dialog tests for it to
 * choose renewal wording over remove-or-upgrade wording.
 */
package com.branera.budget.plan

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

fun planLimitNotice(error: Throwable): PlanLimitNotice? {
    val message = error.message.orEmpty()

    // Checked before the Free plan filter, so it needs no "Free plan" wording.
    if (message.contains("PREMIUM_EXTRA_LOCKED", ignoreCase = true)) {
        return PlanLimitNotice(
            featureLabel = "Premium item",
            detail = "This item is preserved but locked because Pro has expired.",
        )
    }

    // Anything else needs "Free plan" plus "limit" or "allows"; "Free plan expired" returns null.
    if (
        !message.contains("Free plan", ignoreCase = true) ||
        (!message.contains("limit", ignoreCase = true) && !message.contains("allows", ignoreCase = true))
    ) return null

    // Example: "Free plan allows 3 budgets." gives max "3" and feature "budgets", since the
    // capture stops at a period or semicolon.
    val allowsMatch = Regex("Free plan allows\\s+(\\d+)\\s+([^.;]+)", RegexOption.IGNORE_CASE).find(message)
    if (allowsMatch != null) {
        val max = allowsMatch.groupValues[1]
        val feature = allowsMatch.groupValues[2].trim()
        return PlanLimitNotice(
            featureLabel = feature,
            detail = "Your Free plan includes $max $feature. You have reached that limit.",
        )
    }

    val featureMatch = Regex("Free plan limit reached for\\s+([A-Za-z0-9_]+)", RegexOption.IGNORE_CASE).find(message)
    val featureKey = featureMatch?.groupValues?.getOrNull(1)
    // Keys not listed fall back to spaces for underscores, so "saved_goals" reads "saved goals";
    // no match gives "this feature".
    val friendlyFeature = when (featureKey?.lowercase()) {
        "budgets" -> "spending pots"
        "bills" -> "scheduled items"
        "custom_categories" -> "custom categories"
        "transactions_per_month" -> "transactions this month"
        "accounts" -> "accounts"
        null -> "this feature"
        else -> featureKey.replace('_', ' ')
    }
    return PlanLimitNotice(
        featureLabel = friendlyFeature,
        detail = "You have reached the Free plan limit for $friendlyFeature.",
    )
}

@Composable
fun PlanLimitDialog(
    notice: PlanLimitNotice,
    onDismiss: () -> Unit,
    onViewPro: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Free plan limit reached") },
        text = {
            Text(
                if (notice.featureLabel == "Premium item") {
                    "${notice.detail} Renew Budget Pro to use or edit it again. You can still delete it."
                } else {
                    "${notice.detail} Remove something to stay on Free, or open Budget Pro for higher/unlimited limits."
                },
            )
        },
        confirmButton = { TextButton(onClick = onViewPro) { Text("View Pro") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
