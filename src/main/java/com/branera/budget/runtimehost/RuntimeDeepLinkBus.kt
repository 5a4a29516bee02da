/*
 * Publishes the most recent deep-link URI through a shared state flow until it is cleared.
 */
package com.branera.budget.runtimehost

import kotlinx.coroutines.flow.MutableStateFlow

object RuntimeDeepLinkBus {
    val uri = MutableStateFlow<String?>(null)

    fun offer(value: String?) {
        // Null or blank offers are ignored, keeping the previous URI.
        if (!value.isNullOrBlank()) {
            uri.value = value
        }
    }

    fun clear() {
        uri.value = null
    }
}
