package com.branera.budget

// Default content type: no item has one.
object DashboardAccountsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every entry.
     */
    override fun invoke(item: Any?): Nothing? = null
}
