package com.branera.budget

// Default content type for account list items: always null.
internal object AccountItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so all account items share one null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
