/*
 * Names the five main tabs in a fixed declaration order.
 */
package com.branera.budget

internal enum class MainTab { HOME, TRANSACTIONS, INSIGHTS, MONEY, SETTINGS }
