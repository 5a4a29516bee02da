/*
 * Reads and writes a budgeting app's accounts, categories and transactions in Supabase Postgrest
 * tables, turning user-typed text into checked rows. load first calls ensureDefaults so an empty
 * database gets a starter account and categories, then fetches the three lists. The caller passes
 * the loaded accounts back into create and update, which look up the chosen account there to copy
 * its id and currency. Amount text goes through parseSignedMinor, which yields whole hundredths,
 * and parseMinor adds the positive-only rule for transactions.
 */
package com.branera.budget.transactions

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class TransactionsRepository(
    private val client: SupabaseClient,
) {
    suspend fun load(): TransactionData {
        // Runs before the reads so the first load on an empty database already returns the seeded
        // rows.
        ensureDefaults()

        val accounts = client.from("budget_accounts")
            .select {
                order("name", Order.ASCENDING)
            }
            .decodeList<BudgetAccount>()
            .filter { !it.archived }

        val categories = client.from("budget_categories")
            .select {
                order("name", Order.ASCENDING)
            }
            .decodeList<BudgetCategory>()
            .filter { !it.archived }

        val transactions = client.from("budget_transactions")
            .select {
                order("transaction_date", Order.DESCENDING)
                order("created_at", Order.DESCENDING)
                // Only the newest 250 transactions come back, and created_at orders transactions
                // that share a date.
                limit(250)
            }
            .decodeList<BudgetTransaction>()

        return TransactionData(accounts, categories, transactions)
    }

    suspend fun create(
        draft: TransactionDraft,
        accounts: List<BudgetAccount>,
    ): String {
        // The account must be in the list the caller loaded, and the transaction's currency comes
        // from that account, not from the draft.
        val account = accounts.firstOrNull { it.id == draft.accountId }
            ?: error("Choose an account")

        val amount = parseMinor(draft.amountText)
        // The id is made on the client so it can be returned without reading the inserted row
        // back.
        val generatedId = UUID.randomUUID().toString()

        // A blank merchant or note is stored as null, LocalDate.parse throws on anything but an
        // ISO local date, and recurringHint is true for every recurrence other than the literal
        // "none".
        client.from("budget_transactions").insert(
            listOf(
                TransactionInsert(
                    id = generatedId,
                    accountId = account.id,
                    transactionType = draft.transactionType,
                    amountMinor = amount,
                    currency = account.currency,
                    merchant = draft.merchant.trim().ifEmpty { null },
                    note = draft.note.trim().ifEmpty { null },
                    transactionDate = LocalDate.parse(draft.transactionDate).toString(),
                    categoryId = draft.categoryId,
                    recurringHint = draft.recurrence != "none",
                    recurrence = draft.recurrence,
                    reminderOffset = draft.reminderOffset,
                )
            )
        )

        return generatedId
    }

    suspend fun update(
        draft: TransactionDraft,
        accounts: List<BudgetAccount>,
    ): String {
        // Throws IllegalArgumentException when the draft carries no id.
        val transactionId = requireNotNull(draft.id)
        val account = accounts.firstOrNull { it.id == draft.accountId }
            ?: error("Choose an account")

        // Every editable column is written, even unchanged ones, with the same blank-to-null, date
        // and recurrence rules as create; updated_at is stamped from the device clock as an
        // ISO-8601 UTC instant.
        client.from("budget_transactions").update(
            {
                set("account_id", account.id)
                set("transaction_type", draft.transactionType)
                set("amount_minor", parseMinor(draft.amountText))
                set("currency", account.currency)
                set("merchant", draft.merchant.trim().ifEmpty { null })
                set("note", draft.note.trim().ifEmpty { null })
                set("transaction_date", LocalDate.parse(draft.transactionDate).toString())
                set("category_id", draft.categoryId)
                set("recurring_hint", draft.recurrence != "none")
                set("recurrence", draft.recurrence)
                set("reminder_offset", draft.reminderOffset)
                set("updated_at", Instant.now().toString())
            }
        ) {
            filter { BudgetTransaction::id eq transactionId }
        }

        return transactionId
    }

    /**
     * Deletes by id alone; nothing else in the row is checked.
     */
    suspend fun delete(id: String) {
        client.from("budget_transactions").delete {
            filter { BudgetTransaction::id eq id }
        }
    }

    suspend fun addAccount(
        name: String,
        accountType: String,
        currency: String,
        openingBalanceText: String,
    ) {
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Enter an account name" }
        // Trimming and upper-casing come before the check, so " usd " becomes "USD" and passes
        // while "US" or "EURO" fail.
        val cleanCurrency = currency.trim().uppercase()
        require(cleanCurrency.matches(Regex("^[A-Z]{3}$"))) { "Use a 3-letter currency code" }
        // A blank opening balance means zero; otherwise the signed parser is used, so "-50,5"
        // gives -5050.
        val openingBalance = if (openingBalanceText.isBlank()) 0L else parseSignedMinor(openingBalanceText)

        client.from("budget_accounts").insert(
            listOf(
                AccountInsert(
                    name = cleanName,
                    accountType = accountType,
                    currency = cleanCurrency,
                    openingBalanceMinor = openingBalance,
                )
            )
        )
    }

    /**
     * Same checks as addAccount; all four fields and updated_at are overwritten on the row with
     * this id.
     */
    suspend fun updateAccount(
        id: String,
        name: String,
        accountType: String,
        currency: String,
        openingBalanceText: String,
    ) {
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Enter an account name" }
        val cleanCurrency = currency.trim().uppercase()
        require(cleanCurrency.matches(Regex("^[A-Z]{3}$"))) { "Use a 3-letter currency code" }
        val openingBalance = if (openingBalanceText.isBlank()) 0L else parseSignedMinor(openingBalanceText)

        client.from("budget_accounts").update(
            {
                set("name", cleanName)
                set("account_type", accountType)
                set("currency", cleanCurrency)
                set("opening_balance_minor", openingBalance)
                set("updated_at", Instant.now().toString())
            }
        ) {
            filter { BudgetAccount::id eq id }
        }
    }

    suspend fun addCategory(
        name: String,
        kind: String,
    ) {
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Enter a category name" }
        // kind must match one of the three lowercase values exactly; "Expense" fails because no
        // case folding is done.
        require(kind in setOf("expense", "income", "both")) { "Invalid category type" }

        client.from("budget_categories").insert(
            listOf(
                CategoryInsert(
                    name = cleanName,
                    kind = kind,
                )
            )
        )
    }

    suspend fun updateCategory(
        id: String,
        name: String,
        kind: String,
    ) {
        // Same name and kind rules as addCategory before the row with this id is overwritten.
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Enter a category name" }
        require(kind in setOf("expense", "income", "both")) { "Invalid category type" }

        client.from("budget_categories").update(
            {
                set("name", cleanName)
                set("kind", kind)
                set("updated_at", Instant.now().toString())
            }
        ) {
            filter { BudgetCategory::id eq id }
        }
    }

    // Seeds a default account and categories when the tables are empty; failed inserts are ignored.
    private suspend fun ensureDefaults() {
        // The probe reads one row with no archived filter, so a table holding only archived
        // accounts still counts as non-empty and is not reseeded.
        val existingAccounts = client.from("budget_accounts").select {
            limit(1)
        }.decodeList<BudgetAccount>()

        if (existingAccounts.isEmpty()) {
            runCatching {
                // The opening balance is left out, so whatever default AccountInsert declares
                // applies.
                client.from("budget_accounts").insert(
                    listOf(
                        AccountInsert(
                            name = "Cash",
                            accountType = "cash",
                            currency = "SEK",
                        )
                    )
                )
            }
        }

        val existingCategories = client.from("budget_categories").select {
            limit(1)
        }.decodeList<BudgetCategory>()

        if (existingCategories.isEmpty()) {
            val defaults = listOf(
                CategoryInsert("Food & dining", "expense", "restaurant"),
                CategoryInsert("Housing", "expense", "home"),
                CategoryInsert("Transport", "expense", "transport"),
                CategoryInsert("Shopping", "expense", "shopping"),
                CategoryInsert("Health", "expense", "health"),
                CategoryInsert("Entertainment", "expense", "entertainment"),
                CategoryInsert("Travel", "expense", "travel"),
                CategoryInsert("Business", "expense", "business"),
                CategoryInsert("Other expense", "expense", "other"),
                CategoryInsert("Salary", "income", "salary"),
                CategoryInsert("Freelance", "income", "freelance"),
                CategoryInsert("Other income", "income", "income"),
            )
            runCatching {
                // All twelve defaults go in one insert, each paired with a kind and a third value.
                client.from("budget_categories").insert(defaults)
            }
        }
    }

    private fun parseMinor(text: String): Long {
        val amount = parseSignedMinor(text)
        // Zero and negatives are rejected after rounding, so "0.004" (0) fails while "0.005"
        // rounds up to 1.
        require(amount > 0) { "Amount must be greater than zero" }
        return amount
    }

    private fun parseSignedMinor(text: String): Long {
        // A comma is read as the decimal mark, so "12,345" becomes 12.345, while "1.234,56" turns
        // into "1.234.56", fails to parse and triggers the error.
        val amount = text.trim()
            .replace(",", ".")
            .toBigDecimalOrNull()
            ?: error("Enter a valid amount")

        // Multiplying by 100 and rounding half-up gives hundredths, as in 12.345 → 1234.5 → 1235;
        // longValueExact throws ArithmeticException if the result does not fit in a Long.
        return amount.multiply(BigDecimal(100))
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
    }
}
