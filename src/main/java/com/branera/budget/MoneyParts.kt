/*
 * Holds the row content for the Money screen's account cards and category list, plus two helpers
 * MoneyScreen calls around a save. The account card and the category trailing button write the
 * item the user tapped into an edit state; MoneyScreen reads that state to open its dialog for
 * that item. After a save succeeds, reloadAfterMutation replaces the data and shows a status line,
 * while handleMutationFailure sorts a failed save into the plan-limit dialog or an error message.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.plan.planLimitNotice
import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.BudgetCategory
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository
import com.branera.budget.transactions.formatMoney

@Composable
internal fun AccountCardContent(
    account: BudgetAccount,
    hideAmounts: Boolean,
    totalIncomeMinor: Long,
    totalExpenseMinor: Long,
    editAccount: MutableState<BudgetAccount?>,
) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(account.name, style = MaterialTheme.typography.titleMedium)
            Text("${account.accountType} · ${account.currency}", style = MaterialTheme.typography.bodySmall)
            // When amounts are hidden, each figure reads "Hidden" but the row's label stays, so
            // the card keeps its layout.
            Text(
                if (hideAmounts) "Balance  Hidden" else "Balance  ${formatMoney(account.currentBalanceMinor, account.currency)}",
                fontWeight = FontWeight.SemiBold,
            )
            Text(if (hideAmounts) "Inflow  Hidden" else "Inflow  ${formatMoney(totalIncomeMinor, account.currency)}")
            Text(if (hideAmounts) "Outflow  Hidden" else "Outflow  ${formatMoney(totalExpenseMinor, account.currency)}")
        }
        // Setting editAccount is enough to open MoneyScreen's edit dialog for this account.
        TextButton(onClick = { editAccount.value = account }) { Text("Edit") }
    }
}

@Composable
internal fun CategoryHeadline(category: BudgetCategory) {
    Text(category.name)
}

@Composable
internal fun CategorySupporting(category: BudgetCategory) {
    // Any kind other than "income" or "both" shows as Expense.
    Text(
        when (category.kind) {
            "income" -> "Income"
            "both" -> "Income and expense"
            else -> "Expense"
        },
    )
}

/**
 * Returns the composable lambda itself rather than drawing it, so a caller can pass it straight in
 * as a slot.
 */
internal fun categoryLeadingContent(): @Composable () -> Unit = { Icon(Icons.Filled.Category, contentDescription = null) }

@Composable
internal fun CategoryTrailing(category: BudgetCategory, editCategory: MutableState<BudgetCategory?>) {
    TextButton(onClick = { editCategory.value = category }) { Text("Edit") }
}

/**
 * Reloads after a successful change and reports message, or the reload's failure, in error.
 */
internal suspend fun reloadAfterMutation(
    repository: TransactionsRepository,
    data: MutableState<TransactionData>,
    error: MutableState<String>,
    message: String,
) {
    // The error state doubles as the status line: on success it takes message, so passing ""
    // clears it; on failure it takes the load error.
    runCatching { repository.load() }
        .onSuccess { data.value = it; error.value = message }
        .onFailure { error.value = it.message ?: "Saved, but refresh failed" }
}

/**
 * A plan-limit refusal opens the plan dialog; any other failure shows its message.
 */
internal fun handleMutationFailure(
    planLimit: MutableState<PlanLimitNotice?>,
    error: MutableState<in String>,
    throwable: Throwable,
    fallback: String,
) {
    // Only a failure that planLimitNotice recognises opens the plan dialog; for the rest, the
    // throwable's message is shown, or the fallback when it has none.
    val notice = planLimitNotice(throwable)
    if (notice != null) planLimit.value = notice else error.value = throwable.message ?: fallback
}
