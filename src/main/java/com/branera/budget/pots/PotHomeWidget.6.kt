package com.branera.budget.pots

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branera.budget.transactions.BudgetAccount

@Composable
private fun QuickPotExpenseDialog(
    pot: PotSummary,
    accounts: List<BudgetAccount>,
    onDismiss: () -> Unit,
    onSave: (accountId: String, amount: String, description: String) -> Unit,
) {
    if (accounts.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Add expense") },
            text = { Text("Add a real Current account before saving pot expenses.") },
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        )
        // Returning here keeps accounts.first() below from throwing on an empty list, so this
        // check must stay ahead of the default-account lookup.
        return
    }
    // Prefer an account in the pot's currency, otherwise fall back to the first one.
    val defaultAccount = accounts.firstOrNull { it.currency.equals(pot.currency, ignoreCase = true) }
        ?: accounts.first()
    // Without a key, the default is picked only on first composition, so later changes to accounts
    // or pot currency do not reset the choice.
    val selectedAccountId = remember { mutableStateOf(defaultAccount.id) }
    val amountText = remember { mutableStateOf("") }
    val descriptionText = remember { mutableStateOf("") }
    val accountMenuExpanded = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add ${pot.name} expense") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Save is enabled only when the text, with commas turned into dots, parses to a
                // number above zero: "12,50" gives 12.5, while "", "0" or "1.2.3" keep it
                // disabled. onSave still gets the raw text, comma included.
                OutlinedTextField(
                    value = amountText.value,
                    onValueChange = { newValue ->
                        amountText.value = newValue.filter { it.isDigit() || it == '.' || it == ',' }.take(20)
                    },
                    label = { Text("Amount") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The description is cut to 120 characters as it is typed.
                OutlinedTextField(
                    value = descriptionText.value,
                    onValueChange = { descriptionText.value = it.take(120) },
                    label = { Text("Description") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // With a single account there is nothing to pick, so the selector is shown only
                // for two or more.
                if (accounts.size > 1) {
                    Box(contentAlignment = Alignment.TopStart) {
                        OutlinedButton(
                            onClick = { accountMenuExpanded.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            QuickPotAccountButtonContent(accounts, selectedAccountId)
                        }
                        DropdownMenu(
                            expanded = accountMenuExpanded.value,
                            onDismissRequest = { accountMenuExpanded.value = false },
                        ) {
                            QuickPotAccountMenuContent(accounts, selectedAccountId, accountMenuExpanded)
                        }
                    }
                }
            }
        },
        confirmButton = {
            val amountValue = amountText.value.replace(",", ".").toDoubleOrNull()
            TextButton(
                onClick = {
                    onSave(
                        selectedAccountId.value,
                        amountText.value,
                        descriptionText.value,
                    )
                },
                enabled = amountValue != null && amountValue > 0.0,
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
