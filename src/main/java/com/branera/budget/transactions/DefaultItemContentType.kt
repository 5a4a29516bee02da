/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.branera.budget.transactions

internal val DefaultItemContentType: (Any?) -> Any? = { null }
