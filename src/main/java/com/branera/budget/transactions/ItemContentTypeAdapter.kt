/*
 * Turns an index into that item's content type; an out-of-range index throws.
 */
package com.branera.budget.transactions

internal class ItemContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
