/*
 * Renders a card holding a bar chart of label/value pairs, optionally headed by a bold title. The
 * largest value sets the vertical scale, and the Canvas splits its width into one equal slot per
 * point. A row of short labels is laid out separately beneath the chart. Nothing is stored between
 * calls, so each recomposition redraws entirely from the arguments.
 */
package com.branera.budget.runtimehost

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws an optional title, a bar chart of labelled values, and a row of short labels beneath it.
@Composable
private fun RuntimeBarChart(title: String?, points: List<Pair<String, Double>>) {
    // A null title draws no header at all.
    title?.let { Text(it, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            if (points.isEmpty()) Text("No data yet.") else {
                // The floor of 1.0 keeps the divisor positive when every value is zero, for
                // example all zeros give maxValue 1, so every bar has zero height.
                val maxValue = points.maxOf { it.second }.coerceAtLeast(1.0)
                Canvas(modifier = Modifier.fillMaxWidth().height(160.dp)) {
                    // With 4 points on a 400px width, each slot is 100px, each bar is 55px, and
                    // 22.5px is left on either side of it.
                    val slotWidth = size.width / points.size.coerceAtLeast(1)
                    val barWidth = slotWidth * 0.55f
                    points.forEachIndexed { index, point ->
                        val barHeight = ((point.second / maxValue) * (size.height * 0.9)).toFloat()
                        drawRoundRect(
                            color = Color(0xFF6D9BF1),
                            topLeft = Offset(index * slotWidth + ((slotWidth - barWidth) / 2), size.height - barHeight),
                            size = Size(barWidth, barHeight),
                            cornerRadius = CornerRadius(6.dp.toPx()),
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                    // Only the first six points get a label, each cut to eight characters, and
                    // SpaceAround spaces them independently of the Canvas slots.
                    points.take(6).forEach { point -> Text(text = point.first.take(8), style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
    }
}
