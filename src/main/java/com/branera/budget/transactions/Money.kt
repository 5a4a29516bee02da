package com.branera.budget.transactions

import java.math.BigDecimal

/**
 * Minor units as a two-decimal amount with its currency code, e.g. 123450 and "SEK" give
 * "1234.50 SEK".
 */
fun formatMoney(minor: Long, currency: String): String = "${BigDecimal.valueOf(minor, 2).toPlainString()} $currency"

/**
 * Minor units as editable input text, e.g. 123450 gives "1234.50".
 */
fun Long.minorToInput(): String = BigDecimal.valueOf(this, 2).toPlainString()
