/*
 * Pairs a category name with an amount, one entry of a snapshot's category list.
 */
package com.branera.budget.insights

internal data class CategoryPoint(val name: String, val amount: Long)
