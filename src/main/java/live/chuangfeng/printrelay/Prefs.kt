/*
 * Keeps the relay's settings and runtime state in one private SharedPreferences file. Printers and
 * stations are stored as JSON arrays, the processed set and the log as delimited strings, and
 * auto-print, status and handled count as plain values. Every accessor reopens the preferences
 * through sp, and every writer uses apply. List changes are read-modify-write: the current list is
 * loaded, changed and written back whole. markProcessed and markPrinted share one key.
 */
package live.chuangfeng.printrelay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object Prefs {
    private const val NAME = "relay_prefs"
    private const val KEY_PRINTERS = "printers"
    private const val KEY_LAST_TS = "last_order_ts"
    private const val KEY_PROCESSED = "processed"
    private const val KEY_LOGS = "logs"
    private const val KEY_AUTO = "auto_print"
    private const val KEY_STATIONS = "stations"

    private fun sp(c: Context) = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // printers JSON: [{id,name,mac,stationId}]
    fun printers(c: Context): List<PrinterCfg> {
        // A missing or blank key yields an empty list.
        val raw = sp(c).getString(KEY_PRINTERS, "") ?: ""
        val out = mutableListOf<PrinterCfg>()
        if (raw.isBlank()) return out
        // A parse error stops reading but keeps the entries already added, so a bad element
        // truncates the list rather than emptying it.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Missing fields fall back to defaults, and stationId defaults to "all", which
                // stationName shows as every station.
                out.add(PrinterCfg(
                    o.optString("id", UUID.randomUUID().toString()),
                    o.optString("name", "印表機"),
                    o.optString("mac", ""),
                    o.optString("stationId", "all")
                ))
            }
        } catch (e: Exception) {}
        return out
    }

    fun savePrinters(c: Context, list: List<PrinterCfg>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name).put("mac", it.mac).put("stationId", it.stationId)) }
        sp(c).edit().putString(KEY_PRINTERS, arr.toString()).apply()
    }

    /**
     * Duplicates are not checked; adding the same id twice stores two entries.
     */
    fun addPrinter(c: Context, p: PrinterCfg) { val l = printers(c).toMutableList(); l.add(p); savePrinters(c, l) }
    fun removePrinter(c: Context, id: String) { savePrinters(c, printers(c).filterNot { it.id == id }) }

    // stations: [{id,name}]
    fun stations(c: Context): List<Station> {
        val raw = sp(c).getString(KEY_STATIONS, "") ?: ""
        val out = mutableListOf<Station>()
        if (raw.isNotBlank()) try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); out.add(Station(o.optString("id"), o.optString("name"))) }
        } catch (e: Exception) {}
        // When nothing valid is stored, two default stations are returned without being saved.
        if (out.isEmpty()) { out.add(Station("kitchen", "廚房")); out.add(Station("drink", "飲料台")) }
        return out
    }
    fun saveStations(c: Context, list: List<Station>) {
        val arr = JSONArray(); list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        sp(c).edit().putString(KEY_STATIONS, arr.toString()).apply()
    }
    /**
     * The "all" id maps to a fixed label; an unknown id is returned as its own name.
     */
    fun stationName(c: Context, id: String) = if (id == "all") "全部" else (stations(c).firstOrNull { it.id == id }?.name ?: id)

    // processed: set of order ids and "orderId|printerId" keys
    fun processed(c: Context): MutableSet<String> {
        val raw = sp(c).getString(KEY_PROCESSED, "") ?: ""
        // The set is built with toMutableSet, so it keeps the stored order.
        return raw.split(",").filter { it.isNotBlank() }.toMutableSet()
    }
    fun markProcessed(c: Context, id: String) {
        // Because the set keeps insertion order, takeLast(400) keeps the newest 400 entries.
        // Re-adding an existing id does not move it forward. The trim covers printer keys too, so
        // this can cut a list that markPrinted trimmed at 800.
        val s = processed(c); s.add(id); val l = s.toList().takeLast(400)
        sp(c).edit().putString(KEY_PROCESSED, l.joinToString(",")).apply()
    }
    fun isPrinted(c: Context, orderId: String, printerId: String) = processed(c).contains("$orderId|$printerId")
    fun markPrinted(c: Context, orderId: String, printerId: String) {
        val s = processed(c); s.add("$orderId|$printerId"); val l = s.toList().takeLast(800)
        sp(c).edit().putString(KEY_PROCESSED, l.joinToString(",")).apply()
    }

    fun log(c: Context, line: String) {
        val cur = sp(c).getString(KEY_LOGS, "") ?: ""
        // The new line is appended and only the last 200 lines are kept.
        val lines = (cur.split("\n").filter { it.isNotBlank() } + line).takeLast(200)
        sp(c).edit().putString(KEY_LOGS, lines.joinToString("\n")).apply()
    }
    fun logs(c: Context): List<String> = (sp(c).getString(KEY_LOGS, "") ?: "").split("\n").filter { it.isNotBlank() }
    fun clearLogs(c: Context) { sp(c).edit().remove(KEY_LOGS).apply() }
    fun autoPrint(c: Context) = sp(c).getBoolean(KEY_AUTO, false)
    fun setAutoPrint(c: Context, v: Boolean) { sp(c).edit().putBoolean(KEY_AUTO, v).apply() }

    fun setStatus(c: Context, ok: Boolean, msg: String) {
        // The timestamp is the time of the write in epoch milliseconds.
        sp(c).edit().putBoolean("st_ok", ok).putLong("st_at", System.currentTimeMillis()).putString("st_msg", msg).apply()
    }
    fun status(c: Context): Triple<Boolean, Long, String> {
        val p = sp(c)
        // If nothing was ever set, this returns false, 0 and an empty message.
        return Triple(p.getBoolean("st_ok", false), p.getLong("st_at", 0L), p.getString("st_msg", "") ?: "")
    }
    fun setHandled(c: Context, n: Int) { sp(c).edit().putInt("handled", n).apply() }
    fun handled(c: Context) = sp(c).getInt("handled", 0)
}
