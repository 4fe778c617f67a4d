package live.chuangfeng.printrelay

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PrinterShadow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = TestEnv.app()
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val printers get() = screen.findViewById<ViewGroup>(R.id.printers)

    private fun button(row: Int, label: String): Button {
        val r = printers.getChildAt(row) as ViewGroup
        return (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<Button>().single { it.text == label }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun printerAddedThroughTheFormIsListedAndRemoved() {
        screen.findViewById<EditText>(R.id.name).setText("櫃台機")
        screen.findViewById<EditText>(R.id.mac).setText("66:77:88:99:AA:BB")
        val station = screen.findViewById<Spinner>(R.id.station)
        assertEquals(listOf("廚房", "飲料台", "全部"), (0 until station.count).map { station.getItemAtPosition(it) })
        station.setSelection(2)
        screen.findViewById<Button>(R.id.add).performClick()

        assertEquals("all", Prefs.printers(app).single().stationId)
        val row = (printers.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals("櫃台機 · 全部\n66:77:88:99:AA:BB", row.text.toString())
        button(0, "刪除").performClick()
        assertEquals(0, printers.childCount)
        assertTrue(Prefs.printers(app).isEmpty())
    }

    @Test
    fun testPrintSendsTheSamplePageAndLogsTheResult() {
        Prefs.addPrinter(app, PrinterCfg("c", "櫃台機", "66:77:88:99:AA:BB", "all"))
        button(0, "測試列印").performClick()
        TestEnv.waitFor(10_000) { Prefs.logs(app).isNotEmpty() }
        assertTrue(Prefs.logs(app).single().endsWith("測試列印完成 → 櫃台機"))
        assertTrue(PrinterShadow.received.getValue("66:77:88:99:AA:BB").size() > 1000)
    }

    @Test
    fun asksForBluetoothAndNotificationPermissionsThatAreMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun autoPrintSwitchKeepsItsSettingAndStartsOrStopsTheRelay() {
        val auto = screen.findViewById<Switch>(R.id.auto)
        auto.performClick()
        assertTrue(Prefs.autoPrint(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(RelayService::class.java.name, started.component?.className)
        assertEquals(null, started.action)
        auto.performClick()
        assertFalse(Prefs.autoPrint(app))
        assertEquals(RelayService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun statusAndLogFollowEachLogBroadcastAndClearEmptiesTheLog() {
        val logs = screen.findViewById<TextView>(R.id.logs)
        Prefs.setStatus(app, true, "已同步設定")
        Prefs.setHandled(app, 3)
        Prefs.log(app, "12:00:00 已列印 #A1 → 櫃台機（櫃台）")
        app.sendBroadcast(Intent(RelayService.ACTION_LOG).setPackage(app.packageName))
        idle()
        assertEquals("12:00:00 已列印 #A1 → 櫃台機（櫃台）", logs.text.toString())
        val status = screen.findViewById<TextView>(R.id.status).text.toString()
        assertTrue(status, status.startsWith("狀態：正常 ") && status.endsWith("已同步設定\n已處理 3 筆"))

        screen.findViewById<Button>(R.id.clear).performClick()
        assertEquals("", logs.text.toString())
        assertTrue(Prefs.logs(app).isEmpty())
    }
}
