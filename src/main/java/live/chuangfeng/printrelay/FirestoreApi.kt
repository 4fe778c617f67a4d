/*
 * Talks to Firestore over its REST interface, using an anonymous sign-in token and only
 * HttpURLConnection and org.json. ensureAuth loads, refreshes or creates a bearer token, keeps it
 * in this object's fields and mirrors it into shared preferences. The fetch methods then read the
 * store profile, the menu document and the recent orders, and their requests carry that token.
 * Firestore wraps each value in a typed object such as stringValue or arrayValue, so the parsing
 * code unwraps these by hand. Every request ends in readResponse, which turns non-2xx replies into
 * exceptions.
 */
package live.chuangfeng.printrelay

import android.content.Context
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 直接用 Firestore REST + 匿名登入握手（零外部依賴，純 HttpURLConnection + org.json）。
 */
object FirestoreApi {
    private const val PROJECT = "YOUR_PROJECT_ID"
    private const val APP_ID = "YOUR_APP_ID"
    private const val API_KEY = "YOUR_API_KEY"
    /**
     * Root under which all store documents live: getDoc appends a relative path such as
     * settings/storeProfile, and runQuery is posted to it with a colon suffix.
     */
    private const val BASE =
        "https://firestore.googleapis.com/v1/projects/$PROJECT/databases/(default)/documents/artifacts/$APP_ID/public/data"
    private const val PREFS = "relay_auth"

    /**
     * Token state shared by every call: get sends idToken as the Bearer header, and expiresAt is
     * an epoch-millisecond deadline.
     */
    private var idToken: String? = null
    private var refreshToken: String? = null
    private var expiresAt: Long = 0

    /**
     * Synchronized so two threads cannot refresh or sign up at the same time and overwrite each
     * other's tokens.
     */
    @Synchronized
    fun ensureAuth(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Preferences are read only while the in-memory token is empty, so after the first load
        // the fields are authoritative and the preferences only carry tokens across process
        // restarts.
        if (idToken == null) {
            idToken = sp.getString("id_token", null)
            refreshToken = sp.getString("refresh_token", null)
            expiresAt = sp.getLong("expires_at", 0)
        }
        // Treats the token as stale one minute before it expires; with expiresAt at 1,000,000 ms,
        // any time from 940,000 onward goes on to a refresh.
        if (idToken != null && System.currentTimeMillis() < expiresAt - 60_000) return true
        return try {
            // A stored refresh token is exchanged at the form-encoded token endpoint; without one,
            // a new anonymous account is signed up with a JSON body.
            val json = if (refreshToken != null) {
                val body = "grant_type=refresh_token&refresh_token=" +
                    URLEncoder.encode(refreshToken, "UTF-8")
                postForm("https://securetoken.googleapis.com/v1/token?key=$API_KEY", body)
            } else {
                val body = JSONObject().put("returnSecureToken", true).toString()
                postJson("https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=$API_KEY", body)
            }
            val o = JSONObject(json)
            // The two endpoints name their fields differently (camelCase for sign-up, snake_case
            // for refresh), so each value tries both spellings.
            idToken = o.optString("idToken").ifBlank { o.optString("id_token") }
            val rt = o.optString("refreshToken").ifBlank { o.optString("refresh_token") }
            // Keeps the previous refresh token when the reply has none.
            if (rt.isNotBlank()) refreshToken = rt
            // The lifetime arrives as a string of seconds, and a missing or non-numeric value
            // defaults to 3600; "3600" gives expiresAt = now + 3,600,000 ms.
            val secs = o.optString("expiresIn").ifBlank { o.optString("expires_in") }.toLongOrNull() ?: 3600L
            expiresAt = System.currentTimeMillis() + secs * 1000
            sp.edit().putString("id_token", idToken).putString("refresh_token", refreshToken)
                .putLong("expires_at", expiresAt).apply()
            idToken != null
        } catch (e: Exception) {
            // A refresh token that the token endpoint refuses is dropped, so the next call signs up
            // anew; a network failure keeps it for a retry.
            if (refreshToken != null && e !is IOException) {
                refreshToken = null
                sp.edit().remove("refresh_token").apply()
            }
            false
        }
    }

    /** 取出車台方案、品項對應車台 + 列印時點（預設 dinein_immediate_takeout_confirm） */
    fun fetchStationsAndItemMap(context: Context): Triple<List<Station>, Map<String, String>, String> {
        // Results start at their defaults, so a failure part-way through still returns whatever
        // was gathered plus the current print timing.
        val stations = mutableListOf<Station>()
        val itemMap = mutableMapOf<String, String>()
        var printTiming = "dinein_immediate_takeout_confirm"
        try {
            val prof = getDoc("settings/storeProfile")
            val fields = prof?.optJSONObject("fields")
            val pt = fields?.optJSONObject("printTiming")?.optString("stringValue")
            if (!pt.isNullOrBlank()) printTiming = pt
            fields?.optJSONObject("stations")?.optJSONObject("arrayValue")
                ?.optJSONArray("values")?.let { a ->
                    for (i in 0 until a.length()) {
                        // Skips entries that lack the wrapped map fields or an id; a missing name
                        // falls back to the id.
                        val f = a.optJSONObject(i)?.optJSONObject("mapValue")?.optJSONObject("fields") ?: continue
                        val id = f.optJSONObject("id")?.optString("stringValue") ?: continue
                        val name = f.optJSONObject("name")?.optString("stringValue") ?: id
                        stations.add(Station(id, name))
                    }
                }
            val menu = getDoc("settings/customMenuData")
            menu?.optJSONObject("fields")?.optJSONObject("menus")?.optJSONObject("arrayValue")
                ?.optJSONArray("values")?.let { cats ->
                    for (i in 0 until cats.length()) {
                        val cf = cats.optJSONObject(i)?.optJSONObject("mapValue")?.optJSONObject("fields") ?: continue
                        // The category's station id applies to all of its items, and items under a
                        // blank id stay out of the map.
                        val sid = cf.optJSONObject("stationId")?.optString("stringValue") ?: ""
                        cf.optJSONObject("items")?.optJSONObject("arrayValue")?.optJSONArray("values")?.let { items ->
                            for (j in 0 until items.length()) {
                                val itf = items.optJSONObject(j)?.optJSONObject("mapValue")?.optJSONObject("fields") ?: continue
                                val name = itf.optJSONObject("name")?.optString("stringValue")
                                // Keyed by item name, so a name that appears in several categories
                                // ends up mapped to the last category read.
                                if (name != null && sid.isNotBlank()) itemMap[name] = sid
                            }
                        }
                    }
                }
        } catch (_: Exception) {}
        return Triple(stations, itemMap, printTiming)
    }

    /** 近期訂單 */
    fun fetchRecentOrders(limit: Int = 20): List<PrintOrder> {
        // Structured query for the newest orders: the orders collection, sorted by createdAt
        // descending, capped at limit.
        val q = JSONObject().apply {
            put("structuredQuery", JSONObject().apply {
                put("from", JSONArray().put(JSONObject().put("collectionId", "orders")))
                put("orderBy", JSONArray().put(
                    JSONObject().put("field", JSONObject().put("fieldPath", "createdAt"))
                        .put("direction", "DESCENDING")))
                put("limit", limit)
            })
        }.toString()
        val arr = JSONArray(postJson("$BASE:runQuery", q, idToken))
        val list = mutableListOf<PrintOrder>()
        for (i in 0 until arr.length()) {
            // Skips runQuery reply elements that carry no document field.
            val doc = arr.optJSONObject(i)?.optJSONObject("document") ?: continue
            parseOrder(doc)?.let { list.add(it) }
        }
        return list
    }

    private fun parseOrder(doc: JSONObject): PrintOrder? {
        // The document id is the last path segment of the full resource name.
        val id = doc.optString("name").substringAfterLast('/')
        val f = doc.optJSONObject("fields") ?: return null
        val items = mutableListOf<PrintItem>()
        f.optJSONObject("items")?.optJSONObject("arrayValue")?.optJSONArray("values")?.let { a ->
            for (i in 0 until a.length()) {
                val itf = a.optJSONObject(i)?.optJSONObject("mapValue")?.optJSONObject("fields") ?: continue
                val name = stringOf(itf, "name")
                val qty = longOf(itf, "qty").toInt()
                val price = longOf(itf, "price").toInt()
                // Drops items with a blank name and prints a zero or negative quantity as 1.
                if (name.isNotBlank()) items.add(PrintItem(name, if (qty > 0) qty else 1, price))
            }
        }
        return PrintOrder(
            id = id,
            number = stringOf(f, "orderNumber").ifBlank { "---" },
            createdAt = longOf(f, "createdAt"),
            diningType = stringOf(f, "diningType"),
            table = stringOf(f, "tableNumber"),
            note = stringOf(f, "note"),
            status = stringOf(f, "status"),
            items = items,
            total = longOf(f, "totalPrice").toInt(),
            customer = stringOf(f, "customerName"),
            phone = stringOf(f, "customerPhone"),
            paid = stringOf(f, "paymentStatus") == "paid"
        )
    }

    /**
     * Yields "" when the field is absent or has no stringValue.
     */
    private fun stringOf(f: JSONObject, key: String): String =
        f.optJSONObject(key)?.optString("stringValue") ?: ""

    // Firestore 數值可能是 integerValue 或 doubleValue
    private fun longOf(f: JSONObject, key: String): Long = f.optJSONObject(key)?.let {
        // integerValue comes as a decimal string and is tried first; a doubleValue is truncated,
        // so 12.9 becomes 12, and an absent or unparseable value gives 0.
        it.optString("integerValue").toLongOrNull() ?: it.optString("doubleValue").toDoubleOrNull()?.toLong()
    } ?: 0L

    private fun getDoc(path: String): JSONObject? {
        val raw = get("$BASE/$path")
        // Any body that is not a JSON object, including an empty one, gives null; HTTP errors are
        // thrown by get before this point.
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    /** Sends a request to the printrelay.endpoint root instead of Google's host when that property is set. */
    private fun at(url: String): URL =
        URL(System.getProperty("printrelay.endpoint")?.let { url.replaceFirst(Regex("^https://[^/]+"), it) } ?: url)

    private fun get(url: String): String {
        val c = at(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 15000
        c.readTimeout = 15000
        // Attaches whatever token is cached; nothing on this path refreshes it.
        idToken?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        return readResponse(c)
    }

    private fun postJson(url: String, body: String, token: String? = null): String {
        val c = at(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15000
        c.readTimeout = 15000
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The token is optional because the sign-up request is sent before any token exists.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        OutputStreamWriter(c.outputStream, "UTF-8").use { it.write(body) }
        return readResponse(c)
    }

    private fun postForm(url: String, body: String): String {
        val c = at(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15000
        c.readTimeout = 15000
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        OutputStreamWriter(c.outputStream, "UTF-8").use { it.write(body) }
        return readResponse(c)
    }

    private fun readResponse(c: HttpURLConnection): String {
        val code = c.responseCode
        // Non-2xx codes read the error stream so the server's message lands in the exception text;
        // when no stream is available the result is an empty string.
        val stream = (if (code in 200..299) c.inputStream else c.errorStream) ?: return ""
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (code !in 200..299) throw RuntimeException("HTTP $code: $text")
        return text
    }
}
