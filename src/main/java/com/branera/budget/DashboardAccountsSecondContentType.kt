/*
 * Gives the content type for an index by applying contentType to the account at that position.
 */
package com.branera.budget

import com.branera.budget.transactions.BudgetAccount

class DashboardAccountsSecondContentType(
    private val contentType: (BudgetAccount) -> Any?,
    private val items: List<BudgetAccount>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
