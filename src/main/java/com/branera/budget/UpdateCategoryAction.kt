/*
 * Saves a new name and kind for an existing category, found by its id, through the repository. On
 * success it clears editCategory and reloads the data with an updated message. On failure it hands
 * the throwable to handleMutationFailure.
 */
package com.branera.budget

import androidx.compose.runtime.MutableState

import com.branera.budget.plan.PlanLimitNotice
import com.branera.budget.transactions.BudgetCategory
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository

internal class UpdateCategoryAction(
    private val repository: TransactionsRepository,
    private val category: BudgetCategory,
    private val name: String,
    private val kind: String,
    private val editCategory: MutableState<BudgetCategory?>,
    private val data: MutableState<TransactionData>,
    private val error: MutableState<String>,
    private val planLimit: MutableState<PlanLimitNotice?>,
) {
    suspend fun execute() {
        runCatching {
            repository.updateCategory(category.id, name, kind)
        }.onSuccess {
            // Cleared only after the update succeeds, so a failed save leaves the same category
            // selected.
            editCategory.value = null
            reloadAfterMutation(repository, data, error, "Category updated.")
        }.onFailure { throwable ->
            handleMutationFailure(planLimit, error, throwable, "Could not update category")
        }
    }
}
