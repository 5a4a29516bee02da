/*
 * Turns an index into that item's key by looking it up in items.
 */
package com.branera.budget.transactions

internal class ItemKeyAdapter<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
