/*
 * Records an expense against a pot's category and then refreshes the pot screen state. On success
 * it clears the message and the pot selection, reloads pots and history, and then notifies the
 * caller. On failure it shows either a plan-limit notice or an error message.
 */
package com.branera.budget.pots

import androidx.compose.runtime.MutableState
import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.plan.planLimitNotice
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.transactions.BudgetAccount
import com.branera.budget.transactions.TransactionDraft
import com.branera.budget.transactions.TransactionsRepository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal suspend fun addExpense(
    accountId: String,
    amount: String,
    merchant: String,
    pot: PotSummary,
    transactionsRepository: TransactionsRepository,
    accounts: List<BudgetAccount>,
    onMoneyChanged: () -> Unit,
    message: MutableState<String?>,
    selectedPot: MutableState<PotSummary?>,
    scope: CoroutineScope,
    runtimeRepository: RuntimeHostRepository,
    busy: MutableState<Boolean>,
    pots: MutableState<List<PotSummary>>,
    history: MutableState<List<PotHistory>>,
    planLimit: MutableState<PlanLimitNotice?>,
) {
    runCatching {
        // The amount goes to create as raw text. The date is today in ISO form, such as
        // 2024-03-05. The note is empty, and recurrence and reminder are off.
        transactionsRepository.create(TransactionDraft(accountId = accountId, transactionType = "expense", amountText = amount, merchant = merchant, note = "", transactionDate = LocalDate.now().toString(), categoryId = pot.categoryId, recurrence = "none", reminderOffset = "none"), accounts)
    }.onSuccess {
        message.value = null
        selectedPot.value = null
        reload(scope, runtimeRepository, busy, pots, history)
        onMoneyChanged()
    }.onFailure { failure ->
        planLimitNotice(failure)?.let { planLimit.value = it } ?: run { message.value = failure.message ?: "Could not add expense." }
    }
}
