/*
 * Draws the pot overview card. Its header holds three chips that pick a chart style, and the
 * chosen chart is drawn below it. Each chip passes the preferences together with the shared style
 * state to setChartStyle. Pie and bar charts show only pots whose currency matches the first pot's
 * currency. The trend chart draws the full history list, and every chart receives hideAmounts.
 */
package com.branera.budget.pots

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PotHomeWidgetContent(
    hideAmounts: Boolean,
    prefs: SharedPreferences,
    chartStyle: MutableState<PotChartStyle>,
    pots: MutableState<List<PotSummary>>,
    history: MutableState<List<PotHistory>>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Overview", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The chips work as a single-choice group: each chip shows as selected only while
            // chartStyle holds its own style.
            FilterChip(
                selected = chartStyle.value == PotChartStyle.PIE,
                onClick = { setChartStyle(prefs, chartStyle, PotChartStyle.PIE) },
                label = { Text("pie") },
            )
            Spacer(Modifier.width(6.dp))
            FilterChip(
                selected = chartStyle.value == PotChartStyle.BAR,
                onClick = { setChartStyle(prefs, chartStyle, PotChartStyle.BAR) },
                label = { Text("bars") },
            )
            Spacer(Modifier.width(6.dp))
            FilterChip(
                selected = chartStyle.value == PotChartStyle.TREND,
                onClick = { setChartStyle(prefs, chartStyle, PotChartStyle.TREND) },
                label = { Text("trend") },
            )
        }
        // The first pot's currency decides which pots are charted. For example, pots in EUR, EUR
        // and USD with EUR first give two shown pots. An empty list gives a null currency, no
        // label and nothing shown.
        val currency = pots.value.firstOrNull()?.currency
        currency?.let { Text("Charts: $it", style = MaterialTheme.typography.labelSmall) }
        val shown = currency?.let { c -> pots.value.filter { it.currency == c } }.orEmpty()
        when (chartStyle.value) {
            PotChartStyle.PIE -> PotPieChart(shown, hideAmounts)
            PotChartStyle.BAR -> PotBarChart(shown, hideAmounts)
            // Trend is not filtered by currency. It uses history.value directly rather than the
            // shown pots.
            PotChartStyle.TREND -> PotTrendChart(history.value, hideAmounts)
        }
    }
}
