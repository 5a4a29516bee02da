package com.branera.budget

// Default content type for category list items: always null.
internal object CategoryItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so all category items share one null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
