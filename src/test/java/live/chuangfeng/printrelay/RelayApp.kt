/*
 * The app's start here, with Robolectric as its Android host (surefire's default includes skip it;
 * the README gives its command). It starts the Firestore stand-in on stubs/data, grants the app's
 * permissions, turns Bluetooth on with PrinterShadow as the printers, launches MainActivity as a
 * launcher would, types the printers of -Drelay.printers (name|MAC|station,...) into its form,
 * presses 測試列印 on the printer named by -Drelay.test, turns its auto-print switch on when
 * -Drelay.auto=true, restarts the device when -Drelay.boot=true, and then runs the main looper for
 * -Drelay.seconds while the host delivers the services that the app starts. -Drelay.stop=true turns
 * the switch off at the end. It prints whether the relay still runs and the log, presses 清除 when
 * -Drelay.clear=true, and saves the screen as target/screen.png and each printer's bytes as
 * target/printer-<MAC>.bin.
 */
package live.chuangfeng.printrelay

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.FirestoreStub
import stubs.PrinterShadow

@RunWith(RobolectricTestRunner::class)
class RelayApp {
    @Test
    fun run() {
        val stub = FirestoreStub(File("stubs/data")).start()
        System.setProperty("printrelay.endpoint", stub.url)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        for (printer in System.getProperty("relay.printers", "").split(",").filter { it.isNotBlank() }) {
            val (name, mac, station) = printer.split("|").map { it.trim() }
            screen.findViewById<EditText>(R.id.name).setText(name)
            screen.findViewById<EditText>(R.id.mac).setText(mac)
            val picker = screen.findViewById<Spinner>(R.id.station)
            val label = Prefs.stationName(app, station)
            picker.setSelection((0 until picker.count).first { picker.getItemAtPosition(it) == label })
            screen.findViewById<Button>(R.id.add).performClick()
        }
        val printers = screen.findViewById<ViewGroup>(R.id.printers)
        System.getProperty("relay.test")?.let { name ->
            val row = (0 until printers.childCount).map { printers.getChildAt(it) as ViewGroup }
                .first { (it.getChildAt(0) as TextView).text.startsWith("$name ·") }
            (0 until row.childCount).map { row.getChildAt(it) }.first { (it as? Button)?.text == "測試列印" }.performClick()
        }
        val auto = screen.findViewById<Switch>(R.id.auto)
        if (System.getProperty("relay.auto") == "true") auto.performClick()

        // The host's part: each service that the app starts is created once and handed every start intent.
        var relay: ServiceController<RelayService>? = null
        fun deliver() {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val service = relay ?: Robolectric.buildService(RelayService::class.java, intent).create()
                relay = service.withIntent(intent).startCommand(0, 1)
                if (shadowOf(service.get()).isStoppedBySelf) {
                    service.destroy()
                    relay = null
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (System.getProperty("relay.boot") == "true") {
            // The device restarts before the host has run anything: starts already asked for are lost,
            // then BOOT_COMPLETED goes to the app's receivers.
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        }
        val end = System.currentTimeMillis() + 1000 * System.getProperty("relay.seconds", "30").toLong()
        while (System.currentTimeMillis() < end) {
            deliver()
            Thread.sleep(100)
        }
        if (System.getProperty("relay.stop") == "true" && auto.isChecked) auto.performClick()
        deliver()
        println("relay: " + if (relay == null) "stopped" else "running")
        Prefs.logs(app).forEach(::println)
        if (System.getProperty("relay.clear") == "true") screen.findViewById<Button>(R.id.clear).performClick()

        val view = screen.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        PrinterShadow.received.forEach { (mac, bytes) -> File("target/printer-$mac.bin").writeBytes(bytes.toByteArray()) }
        relay?.destroy()
        stub.stop()
    }
}
