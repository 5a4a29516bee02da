/*
 * Signs out through the repository, then sets both authenticated and unlocked to false.
 */
package com.branera.budget

import androidx.compose.runtime.MutableState
import com.branera.budget.core.BudgetAuthRepository

internal suspend fun signOutAndReset(
    repository: BudgetAuthRepository,
    authenticated: MutableState<Boolean>,
    unlocked: MutableState<Boolean>
) {
    // If signOut throws, neither flag is cleared.
    repository.signOut()
    authenticated.value = false
    unlocked.value = false
}
