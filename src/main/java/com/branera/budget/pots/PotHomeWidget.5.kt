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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max

@Composable
private fun PotTrendChart(list: List<PotHistory>, hideSummary: Boolean) {
    val visible = list
    // maxOf and last() below throw on an empty list, so this early return must come first.
    if (visible.isEmpty()) {
        Text("Your month-by-month tracking will appear here as you build history.")
        return
    }
    val spentColor = MaterialTheme.colorScheme.primary
    val allocatedColor = MaterialTheme.colorScheme.tertiary
    // Both series share one scale so their lines are comparable; the 1.0 floor keeps all-zero
    // history from dividing by zero. With max 400, a value of 200 plots at 42.5% of the height.
    val maxValue = visible.maxOf { max(it.spentValue, it.allocatedValue) }.coerceAtLeast(1.0)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Text("● Spent", color = spentColor, style = MaterialTheme.typography.labelMedium)
            Text("● Budget", color = allocatedColor, style = MaterialTheme.typography.labelMedium)
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp),
        ) {
            // The largest value reaches 85% of the canvas height.
            val chartHeight = size.height * 0.85f
            // A single entry gives a zero step, so its point sits at x = 0 instead of dividing by
            // zero.
            val xStep = if (visible.size <= 1) 0f else size.width / (visible.size - 1)
            val spentPath = Path()
            val allocatedPath = Path()

            visible.forEachIndexed { index, entry ->
                val x = xStep * index
                // Canvas y grows downward, so zero sits on the bottom edge.
                val spentY = size.height - ((entry.spentValue / maxValue).toFloat() * chartHeight)
                val allocatedY = size.height - ((entry.allocatedValue / maxValue).toFloat() * chartHeight)
                // The first point starts each path; otherwise lineTo would draw from the origin.
                if (index == 0) {
                    spentPath.moveTo(x, spentY)
                    allocatedPath.moveTo(x, allocatedY)
                } else {
                    spentPath.lineTo(x, spentY)
                    allocatedPath.lineTo(x, allocatedY)
                }
            }

            drawPath(spentPath, color = spentColor, style = Stroke(width = 4f, cap = StrokeCap.Round))
            drawPath(allocatedPath, color = allocatedColor, style = Stroke(width = 4f, cap = StrokeCap.Round))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            visible.forEach { entry ->
                Text(entry.label, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (!hideSummary) {
            val latest = visible.last()
            val delta = latest.allocatedValue - latest.spentValue
            // Zero difference counts as under budget. Allocated 500 and spent 520 reads "20 over
            // budget".
            val summary = if (delta >= 0) {
                "Latest month: ${String.format("%.0f", delta)} under budget"
            } else {
                "Latest month: ${String.format("%.0f", -delta)} over budget"
            }
            Text(summary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
