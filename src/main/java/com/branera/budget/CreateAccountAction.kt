/*
 * Creates an account, updates the sign-in state and always reports a message to the caller.
 */
package com.branera.budget

import androidx.compose.runtime.MutableState
import com.branera.budget.core.BudgetAuthRepository

internal suspend fun createAccountAndFinish(
    repository: BudgetAuthRepository,
    email: String,
    password: String,
    name: String,
    done: (String) -> Unit,
    authenticated: MutableState<Boolean>
) {
    val result = repository.createAccount(email, password, name)
    // A success without a ready session leaves the user signed out.
    if (result.success && result.sessionReady) authenticated.value = true
    done(result.message ?: "Account creation failed")
}
