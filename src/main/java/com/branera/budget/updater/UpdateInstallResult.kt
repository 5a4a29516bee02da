/*
 * Models an update install outcome: either started, with a fixed message, or an error carrying
 * caller-supplied text.
 */
package com.branera.budget.updater

sealed class UpdateInstallResult {
    abstract val message: String

    data object Started : UpdateInstallResult() {
        override val message = "Verified. Confirm the installation when Android asks."
    }
    data class Error(override val message: String) : UpdateInstallResult()
}
