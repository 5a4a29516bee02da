/*
 * Draws the dashboard's quick actions as one lazy list item. Two buttons sit side by side, and a
 * full-width outlined button follows after an 8 dp spacer. The two top buttons call onQuickAdd
 * with the literal type strings "expense" and "income". Transfer calls onOpenAccounts and passes
 * no type.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DashboardQuickAddItem(
    private val onOpenAccounts: () -> Unit,
    private val onQuickAdd: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope){
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { onQuickAdd("expense") },
                modifier = Modifier.weight(1f),
            ) {
                Text("Add expense")
            }
            Button(
                onClick = { onQuickAdd("income") },
                modifier = Modifier.weight(1f),
            ) {
                Text("Add income")
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onOpenAccounts,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Transfer")
        }
    }
}
