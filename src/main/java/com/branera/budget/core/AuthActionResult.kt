/*
 * Carries an auth call's outcome; sessionReady defaults to false and message to null.
 */
package com.branera.budget.core

data class AuthActionResult(
    val success: Boolean,
    val sessionReady: Boolean = false,
    val message: String? = null
)
