/*
 * Signs users in, creates accounts, restores saved sessions and signs out through a Supabase
 * client. Sign-in and account creation check input locally and call the auth module. They report
 * success and whether a session exists as an AuthActionResult, and any thrown error becomes a
 * failed result carrying its message. Restore waits for auth initialization before it checks the
 * session.
 */
package com.branera.budget.core

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BudgetAuthRepository(private val client: SupabaseClient) {
    /**
     * Returns true only when a stored session with a user exists; any error counts as signed out.
     */
    suspend fun restore(): Boolean {
        return try {
            client.auth.awaitInitialization()
            client.auth.currentSessionOrNull()?.user != null
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun signInBraneRa(email: String, password: String): AuthActionResult {
        return try {
            // require throws, so these messages come back through the catch as the result message.
            require(email.trim().contains("@")) { "Enter a valid email address" }
            require(password.length >= 6) { "Password must be at least 6 characters" }
            client.auth.signInWith(Email) {
                // The email is trimmed and lowercased before sending; the password is sent
                // unchanged.
                this.email = email.trim().lowercase()
                this.password = password
            }
            val signedIn = client.auth.currentSessionOrNull()?.user != null
            AuthActionResult(true, signedIn, "BraneRa account connected")
        } catch (error: Throwable) {
            AuthActionResult(false, false, error.message ?: "Sign-in failed")
        }
    }

    suspend fun createAccount(email: String, password: String, displayName: String): AuthActionResult {
        return try {
            require(email.trim().contains("@")) { "Enter a valid email address" }
            require(password.length >= 8) { "Password must be at least 8 characters" }
            require(displayName.trim().length >= 2) { "Enter a name or nickname" }
            client.auth.signUpWith(Email) {
                this.email = email.trim().lowercase()
                this.password = password
                // User metadata holds the trimmed name and a fixed source tag.
                this.data = buildJsonObject {
                    put("display_name", displayName.trim())
                    put("source_app", "budget")
                }
            }
            // Without a session the account still needs email confirmation
            val signedIn = client.auth.currentSessionOrNull()?.user != null
            AuthActionResult(true, signedIn, if (signedIn) "Account ready" else "Account created. Confirm your email, then sign in.")
        } catch (error: Throwable) {
            AuthActionResult(false, false, error.message ?: "Account creation failed")
        }
    }

    /**
     * Reads the session without waiting for initialization, so it gives null until restore has
     * completed.
     */
    fun currentUserId(): String? = client.auth.currentSessionOrNull()?.user?.id

    suspend fun signOut() {
        // Sign-out errors are swallowed, so callers get no failure signal.
        try { client.auth.signOut() } catch (_: Throwable) {}
    }
}
