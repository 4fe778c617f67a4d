/*
 * Stand-in for Firestore's REST interface and Firebase's anonymous sign-in, for the tests and the
 * Robolectric start (RelayApp). It serves only what FirestoreApi calls, on a free loopback port:
 * sign-up and token refresh hand out random tokens; document reads and runQuery need one of them and
 * answer from JSON files under the data folder, laid out at their document paths (the part after
 * /documents/). Files are read on every request, so a file added while it runs is a new document.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class FirestoreStub(private val data: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val idTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    var signUps = 0
        private set
    var refreshes = 0
        private set

    /** The root to hand FirestoreApi as printrelay.endpoint. */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): FirestoreStub {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.bufferedReader().readText()
        when {
            ex.requestMethod == "POST" && path == "/v1/accounts:signUp" -> {
                signUps++
                val (id, refresh) = issue()
                reply(ex, 200, JSONObject().put("idToken", id).put("refreshToken", refresh).put("expiresIn", "3600"))
            }
            ex.requestMethod == "POST" && path == "/v1/token" -> {
                val form = body.split("&").associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                if (form["grant_type"] != "refresh_token" || !refreshTokens.remove(form["refresh_token"])) {
                    return reply(ex, 400, JSONObject().put("error", "INVALID_REFRESH_TOKEN"))
                }
                refreshes++
                val (id, refresh) = issue()
                reply(ex, 200, JSONObject().put("id_token", id).put("refresh_token", refresh).put("expires_in", "3600"))
            }
            "/documents/" !in path -> reply(ex, 404, JSONObject().put("error", "NOT_FOUND"))
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in idTokens ->
                reply(ex, 401, JSONObject().put("error", "UNAUTHENTICATED"))
            ex.requestMethod == "POST" && path.endsWith(":runQuery") -> runQuery(ex, path.removeSuffix(":runQuery"), body)
            ex.requestMethod == "GET" -> {
                val doc = read(File(data, path.substringAfter("/documents/") + ".json"), path)
                if (doc == null) reply(ex, 404, JSONObject().put("error", "NOT_FOUND")) else reply(ex, 200, doc)
            }
            else -> reply(ex, 405, JSONObject().put("error", "METHOD_NOT_ALLOWED"))
        }
    }

    private fun issue(): Pair<String, String> {
        val pair = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        idTokens.add(pair.first)
        refreshTokens.add(pair.second)
        return pair
    }

    /** The collection in structuredQuery.from, sorted by its orderBy field and cut at its limit. */
    private fun runQuery(ex: HttpExchange, parent: String, body: String) {
        val q = JSONObject(body).getJSONObject("structuredQuery")
        val collection = q.getJSONArray("from").getJSONObject(0).getString("collectionId")
        val dir = File(data, parent.substringAfter("/documents").trimStart('/') + "/" + collection)
        var docs = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { read(it, "$parent/$collection/" + it.name.removeSuffix(".json")) }
        q.optJSONArray("orderBy")?.optJSONObject(0)?.let { o ->
            val field = o.getJSONObject("field").getString("fieldPath")
            docs = docs.sortedWith(compareBy<JSONObject>(
                { value(it, field).run { optString("integerValue").toDoubleOrNull() ?: optString("doubleValue").toDoubleOrNull() } },
                { value(it, field).run { optString("stringValue", optString("timestampValue")) } }))
            if (o.optString("direction") == "DESCENDING") docs = docs.reversed()
        }
        if (q.has("limit")) docs = docs.take(q.getInt("limit"))
        val out = JSONArray()
        docs.forEach { out.put(JSONObject().put("document", it)) }
        reply(ex, 200, out)
    }

    private fun value(doc: JSONObject, field: String) =
        doc.optJSONObject("fields")?.optJSONObject(field) ?: JSONObject()

    /** The document in file f, named by its resource path as Firestore names it. */
    private fun read(f: File, path: String): JSONObject? =
        if (!f.isFile) null else JSONObject(f.readText()).put("name", path.removePrefix("/v1/"))

    private fun reply(ex: HttpExchange, code: Int, json: Any) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
