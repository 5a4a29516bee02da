package com.branera.budget

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun HideAmountsIcon(hideAmounts: Boolean) {
    Icon(
        if (hideAmounts) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (hideAmounts) "Show amounts" else "Hide amounts",
    )
}

@Composable
internal fun RefreshIcon() {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
}

/**
 * Minor units as a two-decimal amount; signed puts a plus before positive amounts.
 */
internal fun money(minor: Long, signed: Boolean = false): String {
    val text = BigDecimal.valueOf(minor, 2).toPlainString()
    return if (signed && minor > 0) "+$text" else text
}

/**
 * Reloads accounts, categories and transactions into data. A failure leaves the old data and
 * writes its message into error; success clears it.
 */
internal fun refreshDashboard(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<in String>,
    repository: TransactionsRepository,
    data: MutableState<TransactionData>,
) {
    scope.launch {
        busy.value = true
        runCatching { repository.load() }
            .onSuccess { data.value = it; error.value = "" }
            .onFailure { error.value = it.message ?: "Could not load your data" }
        busy.value = false
    }
}
