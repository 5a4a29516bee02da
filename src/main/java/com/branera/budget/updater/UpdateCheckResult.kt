/*
 * Outcome of an update check: a newer release, an up-to-date message, or a failure message.
 */
package com.branera.budget.updater

sealed class UpdateCheckResult {
    data class Available(val release: BudgetRelease) : UpdateCheckResult()
    data class UpToDate(val message: String) : UpdateCheckResult()
    data class Failure(val message: String) : UpdateCheckResult()
}
