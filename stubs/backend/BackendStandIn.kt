/*
 * Stand-in for the servers Budget talks to and that can't be had here: the Supabase project (auth
 * under /auth/v1, the REST tables and RPC functions under /rest/v1, the edge function under
 * /functions/v1) and the FX reference-rate service (/fx/latest), plus the release file that the
 * update feed names (/files/). It runs on 127.0.0.1 and does their work for the calls the app
 * makes; pricing, runtime manifests, feature rows, free-plan limits, FX reference rates and the
 * latest release come from seed.json beside it. Nothing here takes payment: every user stays on
 * the Free plan.
 * Settings (JVM system properties): budget.backend.admin names the admin's email;
 * budget.backend.data names a file where the data persist (else they live in memory);
 * budget.backend.release names a JSON file whose keys replace the seed's release entry
 * (version_code, version_name, file: a path to serve, sha256: the hash to announce).
 */
package com.branera.budget.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class BackendStandIn private constructor(private val server: HttpServer) {
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    private val seed = Json.parseToJsonElement(
        BackendStandIn::class.java.getResource("/seed.json")!!.readText(),
    ).jsonObject
    private val dataFile = System.getProperty("budget.backend.data")?.let(::File)
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()

    init {
        dataFile?.takeIf { it.exists() }?.let { file ->
            Json.parseToJsonElement(file.readText()).jsonObject.forEach { (name, rows) ->
                tables[name] = (rows as JsonArray).map { it.jsonObject }.toMutableList()
            }
        }
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun stop() = server.stop(0)

    /** Adds a runtime record that only the server's own data can hold, such as a premium_extra pot (for tests). */
    fun addRecord(userId: String, entityType: String, data: JsonObject) {
        table("budget_runtime_records") += obj("id" to UUID.randomUUID().toString(), "user_id" to userId, "entity_type" to entityType, "data" to data, "created_at" to Instant.now().toString())
        save()
    }

    private class Fail(val status: Int, val body: JsonObject) : Exception(body.toString())

    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        val body: JsonElement? = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement)
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        private fun String.decode() = URLDecoder.decode(this, Charsets.UTF_8)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val call = Call(exchange)
            route(call).also { if (call.method != "GET") save() }
        } catch (fail: Fail) {
            fail.status to fail.body
        } catch (error: Exception) {
            500 to pgError(500, "XX000", error.message ?: error.toString()).body
        }
        val bytes = if (body is ByteArray) body else body?.toString()?.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun route(call: Call): Pair<Int, Any?> = when {
        call.path.startsWith("/auth/v1/") -> auth(call, call.path.removePrefix("/auth/v1/"))
        call.path.startsWith("/rest/v1/rpc/") -> 200 to rpc(call, call.path.removePrefix("/rest/v1/rpc/"))
        call.path.startsWith("/rest/v1/") -> rest(call, call.path.removePrefix("/rest/v1/"))
        call.path == "/functions/v1/budget-latest-release" -> 200 to release().first
        call.path == "/fx/latest" -> 200 to fx(call.query["from"].orEmpty(), call.query["to"].orEmpty())
        call.path.startsWith("/files/") && call.path == release().first.str("file_url")?.removePrefix(url) -> 200 to release().second
        else -> throw Fail(404, obj("message" to "not found"))
    }

    // ---- auth (GoTrue) ----

    private fun auth(call: Call, endpoint: String): Pair<Int, Any?> {
        val body = call.body as? JsonObject ?: JsonObject(emptyMap())
        val users = table("auth.users")
        return when {
            endpoint == "signup" -> {
                val email = body.str("email").orEmpty().trim().lowercase()
                if (users.any { it.str("email") == email }) throw authError(422, "user_already_exists", "User already registered")
                val id = UUID.randomUUID().toString()
                val user = obj(
                    "id" to id, "email" to email, "password_hash" to hash(id, body.str("password").orEmpty()),
                    "user_metadata" to body.obj("data"), "created_at" to Instant.now().toString(),
                )
                users += user
                200 to session(user)
            }
            endpoint == "token" && call.query["grant_type"] == "password" -> {
                val email = body.str("email").orEmpty().trim().lowercase()
                val user = users.firstOrNull { it.str("email") == email && it.str("password_hash") == hash(it.str("id")!!, body.str("password").orEmpty()) }
                    ?: throw authError(400, "invalid_credentials", "Invalid login credentials")
                200 to session(user)
            }
            endpoint == "token" && call.query["grant_type"] == "refresh_token" -> {
                val old = table("auth.sessions").firstOrNull { it.str("refresh_token") == body.str("refresh_token") }
                    ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                table("auth.sessions").remove(old)
                200 to session(users.first { it.str("id") == old.str("user_id") })
            }
            endpoint == "logout" -> {
                table("auth.sessions").removeAll { it.str("access_token") == bearer(call) }
                204 to null
            }
            else -> throw authError(404, "not_found", "Unknown auth endpoint $endpoint")
        }
    }

    private fun session(user: JsonObject): JsonObject {
        val random = SecureRandom()
        // Tokens here are 48 random hex characters that mean something only through a lookup in
        // auth.sessions, while GoTrue issues signed JWTs as access tokens.
        fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expiresAt = Instant.now().epochSecond + SESSION_SECONDS
        val row = obj("access_token" to token(), "refresh_token" to token(), "user_id" to user.str("id"), "expires_at" to expiresAt)
        table("auth.sessions") += row
        return JsonObject(row - "user_id" + obj("token_type" to "bearer", "expires_in" to SESSION_SECONDS, "user" to publicUser(user)))
    }

    private fun publicUser(user: JsonObject) = obj(
        "id" to user.str("id"), "aud" to "authenticated", "role" to "authenticated", "email" to user.str("email"),
        "user_metadata" to user.obj("user_metadata"), "app_metadata" to obj("provider" to "email"), "created_at" to user.str("created_at"),
    )

    private fun bearer(call: Call) = call.header("Authorization")?.removePrefix("Bearer ")

    /** The signed-in user of the call; null when it carries only the project key. */
    private fun user(call: Call): JsonObject? {
        val token = bearer(call) ?: return null
        val session = table("auth.sessions").firstOrNull { it.str("access_token") == token }
            ?: if (token == call.header("apikey")) return null else throw pgError(401, "PGRST301", "JWT is invalid or expired")
        if (session.num("expires_at")!!.toLong() < Instant.now().epochSecond) throw pgError(401, "PGRST301", "JWT expired")
        return table("auth.users").first { it.str("id") == session.str("user_id") }
    }

    private fun requireUser(call: Call) = user(call) ?: throw pgError(401, "42501", "permission denied: sign in first")

    // ---- REST tables (PostgREST) ----

    private fun rest(call: Call, name: String): Pair<Int, Any?> {
        val spec = seed.obj("tables")[name] as? JsonObject ?: throw pgError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")
        val seeded = spec["rows"] as? JsonArray
        val userId = if (seeded == null) requireUser(call).str("id")!! else null
        if (seeded != null && call.method != "GET") throw pgError(403, "42501", "permission denied for table $name")
        val stored = if (seeded == null) table(name) else null
        val all = seeded?.map { it.jsonObject } ?: stored!!
        // Only eq. filters are understood here; other PostgREST operators such as gt, in or is
        // fail with 400 PGRST100. The select and columns parameters are dropped, so every column
        // of a row comes back, where PostgREST returns only the selected ones.
        val filters = call.query.filterKeys { it !in setOf("select", "order", "limit", "columns") }.mapValues { (column, value) ->
            if (!value.startsWith("eq.")) throw pgError(400, "PGRST100", "unsupported filter on $column: $value")
            value.removePrefix("eq.")
        }
        val matched = all.filter { row -> (userId == null || row.str("user_id") == userId) && filters.all { (k, v) -> row.str(k) == v } }
        return when (call.method) {
            "GET" -> 200 to JsonArray(sorted(matched.map { computed(name, it) }, call.query["order"]).take(call.query["limit"]?.toInt() ?: Int.MAX_VALUE))
            "POST" -> {
                val body = call.body
                val incoming = (body as? JsonArray)?.map { it.jsonObject } ?: listOf(body as JsonObject)
                val now = Instant.now().toString()
                val rows = incoming.map { row ->
                    JsonObject(spec.obj("defaults") + row + obj("id" to (row.str("id") ?: UUID.randomUUID().toString()), "user_id" to userId, "created_at" to now, "updated_at" to now))
                }
                val accepted = mutableListOf<JsonObject>()
                rows.forEach { row ->
                    if (all.any { it.str("id") == row.str("id") }) throw pgError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
                    checkTableLimit(name, matched + accepted, row)
                    accepted += row
                }
                stored!! += accepted
                // Inserts always answer 201 with no body, while PostgREST returns the inserted
                // rows when asked with Prefer: return=representation.
                201 to null
            }
            "PATCH" -> {
                val changes = (call.body as JsonObject) - setOf("id", "user_id")
                matched.forEach { row -> stored!![stored.indexOf(row)] = JsonObject(row + changes) }
                204 to null
            }
            "DELETE" -> {
                stored!!.removeAll(matched.toSet())
                204 to null
            }
            else -> throw pgError(405, "PGRST117", "Unsupported HTTP method: ${call.method}")
        }
    }

    /** Adds the columns that the server works out: account balances from the account's transactions. */
    private fun computed(name: String, row: JsonObject): JsonObject {
        if (name != "budget_accounts") return row
        val today = LocalDate.now().toString()
        val transactions = owned("budget_transactions", row.str("user_id")).filter { it.str("account_id") == row.str("id") }
        val opening = row.num("opening_balance_minor")?.toLong() ?: 0L
        return JsonObject(row + obj(
            "current_balance_minor" to opening + transactions.filter { it.str("transaction_date")!! <= today }.sumOf(::signedAmount),
            "balance_minor" to opening + transactions.sumOf(::signedAmount),
        ))
    }

    private fun signedAmount(transaction: JsonObject): Long = when (transaction.str("transaction_type")) {
        "income" -> transaction.num("amount_minor")!!.toLong()
        "expense" -> -transaction.num("amount_minor")!!.toLong()
        else -> 0L
    }

    private fun sorted(rows: List<JsonObject>, order: String?): List<JsonObject> {
        val terms = order?.split(',')?.map { it.split('.') } ?: return rows
        return rows.sortedWith { a, b ->
            terms.asSequence().map { term ->
                val (x, y) = a[term[0]].takeUnless { it is JsonNull } to b[term[0]].takeUnless { it is JsonNull }
                val nullsFirst = term.getOrNull(2) == "nullsfirst"
                when {
                    // Nulls sort last unless the term ends in nullsfirst, and that holds for desc
                    // too, while PostgreSQL puts nulls first in descending order by default.
                    // Example: order=a.desc over a values 2, null and 5 gives 5, 2, null here.
                    x == null || y == null -> compareValues(x == null, y == null) * (if (nullsFirst) -1 else 1)
                    else -> compareJson(x, y) * (if (term.getOrNull(1) == "desc") -1 else 1)
                }
            }.firstOrNull { it != 0 } ?: 0
        }
    }

    private fun compareJson(x: JsonElement, y: JsonElement): Int {
        val (a, b) = (x as JsonPrimitive).content to (y as JsonPrimitive).content
        val (na, nb) = a.toBigDecimalOrNull() to b.toBigDecimalOrNull()
        // Strings are compared with String.compareTo, character by character, not by a database
        // collation.
        return if (na != null && nb != null && !x.isString && !y.isString) na.compareTo(nb) else a.compareTo(b)
    }

    /** Free-plan limits on the rows that the tables hold; the runtime entities check theirs in execute. */
    private fun checkTableLimit(name: String, rows: List<JsonObject>, row: JsonObject) = when (name) {
        "budget_accounts" -> checkLimit("accounts", rows.count { it.bool("archived") != true })
        // Custom categories are the ones without an icon: the defaults the app seeds all carry one.
        "budget_categories" -> if (row.str("icon") == null) checkLimit("custom_categories", rows.count { it.str("icon") == null }) else Unit
        "budget_transactions" -> checkLimit("transactions_per_month", rows.count { it.str("transaction_date")?.take(7) == row.str("transaction_date")?.take(7) })
        else -> Unit
    }

    private fun checkLimit(feature: String, used: Int) {
        val max = seed.obj("free_limits").num(feature)?.toInt() ?: return
        if (max in 0..used) {
            throw pgError(400, "P0001", if (feature == "budgets") "Free plan allows $max budgets." else "Free plan limit reached for $feature")
        }
    }

    // ---- RPC functions ----

    private fun rpc(call: Call, name: String): JsonElement {
        val args = call.body as? JsonObject ?: JsonObject(emptyMap())
        val user = requireUser(call)
        val userId = user.str("id")!!
        val isAdmin = user.str("email") == System.getProperty("budget.backend.admin")?.trim()?.lowercase()
        return when (name) {
            "get_my_budget_plan_plus" -> JsonArray(listOf(obj(
                "plan" to "free", "limits" to seed.obj("free_limits"), "premium_until" to null,
                "entitlement_plan" to "free", "entitlement_source" to "default_free", "is_admin" to isAdmin,
            )))
            "budget_submit_upgrade_request" -> {
                val product = seed.obj("tables").obj("budget_product_pricing").arr("rows").map { it.jsonObject }
                    .firstOrNull { it.str("product_key") == args.str("p_product_key") && it.bool("active") != false }
                    ?: throw pgError(400, "P0001", "Unknown product: ${args.str("p_product_key")}")
                val request = JsonObject(product - "active" + obj(
                    "id" to UUID.randomUUID().toString(), "user_id" to userId, "email" to user.str("email"),
                    "status" to "pending", "created_at" to Instant.now().toString(),
                ))
                table("budget_upgrade_requests") += request
                JsonObject(product - "active" + obj(
                    "ok" to true, "request_id" to request.str("id"),
                    "message" to "Request received for ${product.str("display_name")}. No payment is taken here, so your plan stays Free.",
                ))
            }
            "budget_hub_upgrade_requests" -> {
                if (!isAdmin) throw pgError(403, "42501", "Only admins can see upgrade requests")
                JsonArray(sorted(table("budget_upgrade_requests"), "created_at.desc").map { JsonObject(it - "user_id") })
            }
            "get_budget_runtime_bundle" -> {
                val hostVersion = args.num("p_host_version")?.toInt() ?: HOST_VERSION
                val categories = owned("budget_categories", userId).filter { it.str("kind") != "income" && it.bool("archived") != true }
                    .mapNotNull { it.str("name") }.sorted()
                obj(
                    "host_version" to hostVersion, "plan" to "free",
                    "manifests" to JsonArray(seed.arr("manifests").filter { (it.jsonObject.num("min_host_version")?.toInt() ?: 0) <= hostVersion }
                        .map { withCategoryOptions(it, categories) }),
                )
            }
            "budget_runtime_list_records" -> {
                val records = when (val type = args.str("p_entity_type").orEmpty()) {
                    "budget_envelope_summary" -> potSummaries(userId)
                    "budget_envelope_history" -> potHistory(userId)
                    // Premium extras stay readable but locked, since every plan here is Free.
                    else -> records(userId, type).map { record ->
                        val data = record.obj("data")
                        obj("id" to record.str("id"), "entity_type" to type, "data" to if (data.bool("premium_extra") == true) JsonObject(data + obj("locked" to true)) else data)
                    }
                }
                JsonArray(records.drop(args.num("p_offset")?.toInt() ?: 0).take(args.num("p_limit")?.toInt() ?: Int.MAX_VALUE))
            }
            "budget_runtime_execute" -> execute(userId, args.str("p_action_key").orEmpty(), args.str("p_record_id"), args.obj("p_payload"))
            else -> throw pgError(404, "PGRST202", "Could not find the function public.$name in the schema cache")
        }
    }

    /** Fills the options of fields marked "options_source": "expense_categories" with the user's category names. */
    private fun withCategoryOptions(element: JsonElement, names: List<String>): JsonElement = when (element) {
        is JsonObject -> if (element.str("options_source") == "expense_categories") JsonObject(element + obj("options" to names))
        else JsonObject(element.mapValues { withCategoryOptions(it.value, names) })
        is JsonArray -> JsonArray(element.map { withCategoryOptions(it, names) })
        else -> element
    }

    private fun actions() = seed.arr("manifests").flatMap { it.jsonObject.obj("payload").arr("actions") }.map { it.jsonObject }

    /** Runs a manifest action: creates, updates or deletes one record of its entity type. */
    private fun execute(userId: String, key: String, recordId: String?, payload: JsonObject): JsonObject {
        val action = actions().firstOrNull { it.str("key") == key } ?: throw pgError(400, "P0001", "RUNTIME_ACTION_DISABLED_OR_UNKNOWN: $key")
        val entityType = action.str("entity_type")
        val operation = action.str("operation") ?: "none"
        val all = table("budget_runtime_records")
        val input = JsonObject(payload - PROTECTED_KEYS)
        val existing = if (operation == "update" || operation == "delete") {
            val id = recordId?.ifBlank { null } ?: payload.str("id")
            all.firstOrNull { it.str("id") == id && it.str("user_id") == userId && it.str("entity_type") == entityType }
                ?: throw pgError(400, "P0002", "Record not found")
        } else null
        val record = when (operation) {
            "create" -> {
                action.str("limit")?.let { checkLimit(it, records(userId, entityType!!).size) }
                obj("id" to UUID.randomUUID().toString(), "user_id" to userId, "entity_type" to entityType, "data" to input, "created_at" to Instant.now().toString())
                    .also { all += it }
            }
            "update" -> {
                if (existing!!.obj("data").bool("premium_extra") == true) {
                    throw pgError(400, "P0001", "PREMIUM_EXTRA_LOCKED: this item is preserved but locked because Pro has expired.")
                }
                JsonObject(existing + obj("data" to JsonObject(existing.obj("data") + input))).also { all[all.indexOf(existing)] = it }
            }
            "delete" -> existing!!.also { all.remove(it) }
            else -> null
        }
        return obj(
            "ok" to true, "operation" to operation, "record_id" to record?.str("id"), "entity_type" to entityType,
            "native_commands" to action.arr("native_commands"), "message" to action.str("message"), "data" to record?.obj("data"),
        )
    }

    // ---- spending pots: summaries and history worked out from the pots and the transactions ----

    private class Pot(val record: JsonObject, val categoryId: String?, val currency: String, val allocatedMinor: Long)

    private fun pots(userId: String): List<Pot> {
        val categories = owned("budget_categories", userId)
        return records(userId, "budget_envelope").map { record ->
            val data = record.obj("data")
            Pot(
                record,
                categories.firstOrNull { it.str("name") == data.str("category") }?.str("id"),
                data.str("currency") ?: "SEK",
                data.str("allocated")?.toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong() ?: 0L,
            )
        }
    }

    private fun spentMinor(userId: String, pots: List<Pot>, month: YearMonth) = owned("budget_transactions", userId).filter { transaction ->
        transaction.str("transaction_type") == "expense" && transaction.str("transaction_date")?.take(7) == month.toString() &&
            pots.any { it.categoryId != null && it.categoryId == transaction.str("category_id") && it.currency == transaction.str("currency") }
    }.sumOf { it.num("amount_minor")!!.toLong() }

    private fun potSummaries(userId: String) = pots(userId).map { pot ->
        val data = pot.record.obj("data")
        val spent = spentMinor(userId, listOf(pot), YearMonth.now())
        val locked = data.bool("premium_extra") == true
        obj("id" to pot.record.str("id"), "entity_type" to "budget_envelope_summary", "data" to obj(
            "name" to data.str("name"), "category_id" to pot.categoryId, "currency" to pot.currency,
            "allocated_minor" to pot.allocatedMinor, "spent_minor" to spent, "remaining_minor" to pot.allocatedMinor - spent,
            "premium_extra" to locked, "locked" to locked, "premium_until" to data.str("premium_until"),
            "lock_message" to if (locked) "Locked: this pot was made with Budget Pro. Renew Pro to use it again." else null,
        ))
    }

    /** One entry per currency and month, over the last six months in which pots existed. */
    private fun potHistory(userId: String): List<JsonObject> {
        val pots = pots(userId)
        return pots.map { it.currency }.distinct().flatMap { currency ->
            (5 downTo 0).map { YearMonth.now().minusMonths(it.toLong()) }.mapNotNull { month ->
                val existing = pots.filter { it.currency == currency && YearMonth.from(LocalDate.parse(it.record.str("created_at")!!.take(10))) <= month }
                if (existing.isEmpty()) return@mapNotNull null
                obj("id" to "$currency-$month", "entity_type" to "budget_envelope_history", "data" to obj(
                    "label" to month.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH), "currency" to currency,
                    "allocated_value" to existing.sumOf { it.allocatedMinor } / 100.0, "spent_value" to spentMinor(userId, existing, month) / 100.0,
                ))
            }
        }
    }

    // ---- FX reference rates and the release feed ----

    private fun fx(from: String, to: String): JsonObject {
        val rates = seed.obj("fx_reference").obj("rates")
        val base = rates.num(from.uppercase()) ?: throw Fail(404, obj("message" to "not found"))
        val value = rates.num(to.uppercase()) ?: throw Fail(404, obj("message" to "not found"))
        return obj("rates" to obj(to.uppercase() to value.divide(base, 6, RoundingMode.HALF_EVEN).toDouble()))
    }

    /** The release feed entry and the bytes of the file that it names. */
    private fun release(): Pair<JsonObject, ByteArray> {
        val override = System.getProperty("budget.backend.release")?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(File(it).readText()).jsonObject }
        val entry = JsonObject(seed.obj("release") + override.orEmpty())
        val bytes = entry.str("file")?.let { File(it).readBytes() } ?: entry.str("file_content")!!.toByteArray()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return obj(
            "version_code" to entry.num("version_code")!!.toInt(), "version_name" to entry.str("version_name"),
            "file_url" to "$url/files/budget-${entry.str("version_name")}.apk", "sha256" to (entry.str("sha256") ?: sha256),
        ) to bytes
    }

    // ---- storage ----

    private fun table(name: String) = tables.getOrPut(name) { mutableListOf() }

    private fun owned(name: String, userId: String?) = table(name).filter { it.str("user_id") == userId }

    private fun records(userId: String, entityType: String) =
        sorted(table("budget_runtime_records").filter { it.str("user_id") == userId && it.str("entity_type") == entityType }, "created_at.asc")

    private fun save() {
        dataFile?.writeText(JsonObject(tables.mapValues { JsonArray(it.value) }).toString())
    }

    /**
     * Passwords are kept as SHA-256 of "userId:password", where GoTrue keeps bcrypt hashes.
     */
    private fun hash(userId: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$userId:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun pgError(status: Int, code: String, message: String) =
        Fail(status, obj("code" to code, "message" to message, "details" to null, "hint" to null))

    private fun authError(status: Int, code: String, message: String) =
        Fail(status, obj("code" to status, "error_code" to code, "msg" to message))

    companion object {
        private const val SESSION_SECONDS = 3600L
        private const val HOST_VERSION = 7
        private val PROTECTED_KEYS = setOf("id", "premium_extra", "premium_until", "locked", "lock_message")

        fun start(port: Int = 0): BackendStandIn =
            BackendStandIn(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)).also { it.server.start() }

        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.num(key: String): BigDecimal? = str(key)?.toBigDecimalOrNull()
        private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
        private fun JsonObject.obj(key: String) = this[key] as? JsonObject ?: JsonObject(emptyMap())
        private fun JsonObject.arr(key: String) = this[key] as? JsonArray ?: JsonArray(emptyList())

        private fun json(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is List<*> -> JsonArray(value.map(::json))
            else -> error("not JSON: $value")
        }

        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })
    }
}
