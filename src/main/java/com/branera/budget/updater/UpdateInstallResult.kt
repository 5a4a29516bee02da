package com.branera.budget.updater

/**
 * Sealed, so a when over results must cover both cases.
 */
sealed class UpdateInstallResult {
    data object Started : UpdateInstallResult()
    data class Error(val message: String) : UpdateInstallResult()
}
