/*
 * Groups accounts, categories and transactions into one value, and each list defaults to empty.
 */
package com.branera.budget.transactions

data class TransactionData(
    val accounts: List<BudgetAccount> = emptyList(),
    val categories: List<BudgetCategory> = emptyList(),
    val transactions: List<BudgetTransaction> = emptyList(),
)
