package com.branera.budget.pots

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branera.budget.transactions.formatMoney

@Composable
private fun PotTile(
    summary: PotSummary,
    hideAmounts: Boolean,
    modifier: Modifier,
    onExpense: () -> Unit,
    onTap: () -> Unit,
    onViewPlan: () -> Unit,
) {
    // Zero or negative allocation shows an empty bar and avoids dividing by zero. The clamp keeps
    // overspending at a full bar, so spending 15000 of 10000 gives 1.5, shown as 1.0. A negative
    // spentMinor shows as 0.
    val spentFraction = if (summary.allocatedMinor > 0) {
        (summary.spentMinor.toFloat() / summary.allocatedMinor.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Locked is checked first, so a locked premium pot uses the locked colour, not the premium
    // one.
    val colors = when {
        summary.locked -> CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        summary.premiumExtra -> CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else -> CardDefaults.cardColors()
    }
    Card(
        modifier = modifier,
        onClick = onTap,
        colors = colors,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = summary.name,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // Only premium pots get a badge. A locked pot without premiumExtra shows only the
                // lock message.
                if (summary.premiumExtra) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = if (summary.locked) {
                            MaterialTheme.colorScheme.surface
                        } else {
                            MaterialTheme.colorScheme.secondary
                        },
                        contentColor = if (summary.locked) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSecondary
                        },
                    ) {
                        // Locked wins over accountMoneyResources when picking the badge text.
                        Text(
                            text = if (summary.locked) "Local Locked" else if (summary.accountMoneyResources) "Money Plan" else "Local Pro",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            if (summary.locked) {
                Text(
                    text = summary.lockMessage ?: "Pro expired. This pot is preserved but locked.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // An overspent pot shows the absolute amount with "over". For example, remainingMinor
            // of -250 formats 250 as "over". When amounts are hidden, the currency still shows.
            val allocatedLabel = if (hideAmounts) {
                "•••• ${summary.currency} left"
            } else if (summary.remainingMinor >= 0) {
                "${formatMoney(summary.remainingMinor, summary.currency)} left"
            } else {
                "${formatMoney(-summary.remainingMinor, summary.currency)} over"
            }
            Text(
                text = allocatedLabel,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
            )
            LinearProgressIndicator(
                progress = { spentFraction },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = if (hideAmounts) {
                    "Spent •••• of ••••"
                } else {
                    "Spent ${formatMoney(summary.spentMinor, summary.currency)} of ${formatMoney(summary.allocatedMinor, summary.currency)}"
                },
                style = MaterialTheme.typography.labelSmall,
            )
            // A locked pot's button opens the plan instead of adding an expense, so the tile
            // offers no way to add spending to a locked pot.
            FilledTonalButton(
                onClick = if (summary.locked) onViewPlan else onExpense,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Text(
                    if (summary.locked) "Unlock Online" else "Add Expense",
                    maxLines = 1,
                )
            }
        }
    }
}
