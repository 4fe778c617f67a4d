package live.chuangfeng.printrelay

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FirestoreStub
import stubs.PrinterShadow

/** One Firestore stand-in for all tests, on a copy of stubs/data that each test starts from. */
object TestEnv {
    private val data: File = Files.createTempDirectory("printrelay").toFile()
    val stub: FirestoreStub = FirestoreStub(data).start().also { System.setProperty("printrelay.endpoint", it.url) }
    val store = File(data, "artifacts/YOUR_APP_ID/public/data")

    /** The app with its permissions granted, Bluetooth on, no printer bytes yet and stubs/data as it is. */
    fun app(): Application {
        data.deleteRecursively()
        File("stubs/data").copyRecursively(data)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        bluetooth(true)
        PrinterShadow.received.clear()
        return app
    }

    /** Polls until what holds, for up to millis of real time, as the relay's worker runs on its own thread. */
    fun waitFor(millis: Long = 20_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; log: " + Prefs.logs(RuntimeEnvironment.getApplication()) }
            Thread.sleep(50)
        }
    }

    fun bluetooth(on: Boolean) =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)

    /** Writes an order created now, with items given as name to quantity at 10 each. */
    fun order(number: String, dining: String, status: String = "pending", paid: Boolean = false,
              vararg items: Pair<String, Int>) {
        fun v(type: String, value: Any) = JSONObject().put(type, value)
        val list = JSONArray()
        items.forEach { (name, qty) ->
            list.put(v("mapValue", v("fields", JSONObject().put("name", v("stringValue", name))
                .put("qty", v("integerValue", "$qty")).put("price", v("integerValue", "10")))))
        }
        val fields = JSONObject().put("orderNumber", v("stringValue", number))
            .put("createdAt", v("integerValue", "${System.currentTimeMillis()}"))
            .put("diningType", v("stringValue", dining)).put("status", v("stringValue", status))
            .put("paymentStatus", v("stringValue", if (paid) "paid" else "unpaid"))
            .put("items", v("arrayValue", v("values", list)))
        File(store, "orders/$number.json").writeText(JSONObject().put("fields", fields).toString())
    }

    fun timing(value: String) {
        val f = File(store, "settings/storeProfile.json")
        val doc = JSONObject(f.readText())
        doc.getJSONObject("fields").put("printTiming", JSONObject().put("stringValue", value))
        f.writeText(doc.toString())
    }
}
