/*
 * Gives the key for an index by applying key to the account at that position.
 */
package com.branera.budget

import com.branera.budget.transactions.BudgetAccount

class DashboardAccountsKey(
    private val key: (BudgetAccount) -> Any,
    private val items: List<BudgetAccount>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
