/*
 * Renders the manifests whose slot matches the given one as a vertical stack of clickable cards,
 * reading the title, subtitle and icon from each manifest's payload. A tap hands the whole
 * manifest to the caller's onOpen, so navigation stays outside this code.
 */
package com.branera.budget.runtimehost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws the runtime modules of one slot as cards, sorted by their sort order.
@Composable
fun RuntimeModules(manifests: List<RuntimeManifest>, slot: String? = "home", onOpen: (RuntimeManifest) -> Unit) {
    // A null slot selects only manifests whose slot is null; sortedBy is stable, so equal sort
    // orders keep their input order.
    val modules = manifests.filter { it.slot == slot }.sortedBy { it.sortOrder }
    // With no match nothing is emitted, not even an empty Column.
    if (modules.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        modules.forEach { module ->
            val title = module.payload.string("title") ?: module.manifestKey.humanize()
            val subtitle = module.payload.string("subtitle")
            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                onClick = { onOpen(module) }
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both icons pass a null description, so they are treated as decorative.
                    Icon(iconFor(module.payload.string("icon")), null)
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 gives the text the leftover width, which pushes the chevron to the
                    // far end.
                    Column(Modifier.weight(1f)) {
                        Text(title, fontWeight = FontWeight.Bold)
                        if (!subtitle.isNullOrBlank()) {
                            Text(subtitle, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    Icon(Icons.Default.ChevronRight, null)
                }
            }
        }
    }
}
