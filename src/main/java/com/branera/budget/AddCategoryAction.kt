/*
 * Adds a category through the repository. On success it closes the category dialog and reloads the
 * transaction data with a saved message. Any thrown failure goes to handleMutationFailure instead,
 * so the dialog stays open.
 */
package com.branera.budget

import androidx.compose.runtime.MutableState

import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository

internal class AddCategoryAction(
    private val repository: TransactionsRepository,
    private val name: String,
    private val kind: String,
    private val showCategoryDialog: MutableState<Boolean>,
    private val data: MutableState<TransactionData>,
    private val error: MutableState<String>,
    private val planLimit: MutableState<PlanLimitNotice?>,
) {
    suspend fun execute() {
        runCatching {
            repository.addCategory(name, kind)
        }.onSuccess {
            // Closed before reloadAfterMutation runs.
            showCategoryDialog.value = false
            reloadAfterMutation(repository, data, error, "Category saved.")
        }.onFailure { throwable ->
            handleMutationFailure(planLimit, error, throwable, "Could not add category")
        }
    }
}
