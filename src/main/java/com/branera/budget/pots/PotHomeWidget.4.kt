package com.branera.budget.pots

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.branera.budget.transactions.formatMoney

// Lists up to eight pots, each with its name, its spending against its
// allocation (masked when amounts are hidden), and a bar whose fill follows
// the share spent, capped at full.
@Composable
private fun PotBarChart(pots: List<PotSummary>, hideAmounts: Boolean) {
    // Colours are read here because MaterialTheme is only readable from composable code, and the
    // Canvas draw block is not composable.
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val fillColor = MaterialTheme.colorScheme.primary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        pots.take(8).forEach { pot ->
            val fraction = if (pot.allocatedMinor > 0L) {
                (pot.spentMinor.toFloat() / pot.allocatedMinor.toFloat()).coerceIn(0f, 1f)
            } else 0f
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row {
                    Text(pot.name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // When hidden, the mask has a fixed length, so it reveals nothing about the
                    // size of the amounts.
                    Text(
                        if (hideAmounts) "••••" else "${formatMoney(pot.spentMinor, pot.currency)} / ${formatMoney(pot.allocatedMinor, pot.currency)}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Canvas(Modifier.fillMaxWidth().height(12.dp)) {
                    // A corner radius of half the height gives round ends.
                    drawRoundRect(
                        color = trackColor,
                        size = size,
                        cornerRadius = CornerRadius(size.height / 2f, size.height / 2f),
                    )
                    // Drawn after the track so it paints on top. Its width is the clamped
                    // fraction, so spending 150 of 100 fills the bar. A zero or negative
                    // allocation, or negative spending, leaves it empty.
                    drawRoundRect(
                        color = fillColor,
                        size = Size(size.width * fraction, size.height),
                        cornerRadius = CornerRadius(size.height / 2f, size.height / 2f),
                    )
                }
            }
        }
    }
}
