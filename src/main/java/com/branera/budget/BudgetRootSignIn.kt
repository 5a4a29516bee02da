/*
 * Awaits the repository sign-in and sets authenticated only when it succeeded with its session
 * ready; done then receives the result message or a fixed fallback.
 */
package com.branera.budget

import androidx.compose.runtime.MutableState
import com.branera.budget.core.BudgetAuthRepository

internal suspend fun budgetRootSignIn(
    auth: BudgetAuthRepository,
    email: String,
    password: String,
    done: (String) -> Unit,
    authenticated: MutableState<Boolean>
) {
    val result = auth.signInBraneRa(email, password)
    if (result.success && result.sessionReady) authenticated.value = true
    done(result.message ?: "Sign-in failed")
}
