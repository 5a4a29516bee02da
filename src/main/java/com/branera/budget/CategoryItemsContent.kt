/*
 * Draws one category row of a lazy list as a ListItem with headline, supporting and leading
 * content. The trailing content receives the category and the editCategory state. A divider
 * follows the row.
 */
package com.branera.budget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.branera.budget.transactions.BudgetCategory

internal class CategoryItemsContent(
    private val items: List<BudgetCategory>,
    private val editCategory: MutableState<BudgetCategory?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        ListItem(
            headlineContent = {
                CategoryHeadline(category)
            },
            supportingContent = {
                CategorySupporting(category)
            },
            leadingContent = categoryLeadingContent(),
            trailingContent = {
                CategoryTrailing(category, editCategory)
            },
        )
        // Emitted after every row, including the last.
        HorizontalDivider()
    }
}
