/*
 * Fetches exchange rates over HTTP and converts minor-unit amounts with them. rate uppercases both
 * codes, returns 1.0 for identical pairs, reuses cached rates, and otherwise reads the target from
 * the reply's rates object; convertMinor multiplies by that rate and rounds.
 */
package com.branera.budget.fx

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FxRepository {
    private val client = HttpClient(OkHttp)
    /**
     * Keyed as SOURCE:TARGET, e.g. USD:EUR; entries are never removed, so later calls reuse a
     * stored rate for the instance's lifetime.
     */
    private val cache = ConcurrentHashMap<String, Double>()
    // The JVM system property budget.fx.url points the rates elsewhere, e.g. at a local server.
    private val baseUrl = System.getProperty("budget.fx.url") ?: "https://api.frankfurter.app"

    suspend fun rate(from: String, to: String): Double {
        val source = from.uppercase()
        val target = to.uppercase()
        if (source == target) return 1.0
        val key = "$source:$target"
        cache[key]?.let { return it }
        val response = client.get("$baseUrl/latest?from=$source&to=$target").bodyAsText()
        val root = Json.parseToJsonElement(response).jsonObject
        val value = root["rates"]?.jsonObject?.get(target)?.jsonPrimitive?.double
            ?: error("No exchange rate available for $source/$target")
        // A missing rate throws IllegalStateException above; a zero or negative one throws here,
        // before caching, so neither is stored.
        require(value > 0.0) { "Invalid exchange rate" }
        cache[key] = value
        return value
    }

    // Rounds half to even, like Math.rint.
    suspend fun convertMinor(amountMinor: Long, from: String, to: String): Long =
        round(amountMinor * rate(from, to)).toLong()
}
