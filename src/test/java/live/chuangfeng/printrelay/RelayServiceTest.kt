package live.chuangfeng.printrelay

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import live.chuangfeng.printrelay.TestEnv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.PrinterShadow

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val app = TestEnv.app()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private var relay: ServiceController<RelayService>? = null

    @After
    fun stop() {
        relay?.destroy()
    }

    private fun start(): RelayService {
        relay?.destroy()
        notifications.cancel(1)
        return Robolectric.buildService(RelayService::class.java).create().startCommand(0, 1).also { relay = it }.get()
    }

    private fun notice() = shadowOf(notifications).getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)

    private fun printed(printer: String) =
        Prefs.logs(app).mapNotNull { Regex("已列印 #(\\S+) → $printer（").find(it)?.groupValues?.get(1) }.sorted()

    /** Checks that the bytes are whole ESC/POS raster tickets with dark and white dots, and counts them. */
    private fun tickets(mac: String): Int {
        val b = PrinterShadow.received[mac]?.toByteArray() ?: return 0
        var at = 0
        var count = 0
        while (at < b.size) {
            assertEquals(listOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 72, 0), (at until at + 8).map { b[it].toInt() and 0xFF })
            val h = (b[at + 8].toInt() and 0xFF) or ((b[at + 9].toInt() and 0xFF) shl 8)
            val raster = b.copyOfRange(at + 10, at + 10 + 72 * h)
            assertTrue(raster.any { it.toInt() != 0 } && raster.any { it.toInt() == 0 })
            at += 10 + 72 * h
            assertEquals(listOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01), (at until at + 6).map { b[it].toInt() })
            at += 6
            count++
        }
        return count
    }

    @Test
    fun relayPrintsEachStationItsItemsAndTheCounterTheBillOnce() {
        Prefs.addPrinter(app, PrinterCfg("k", "廚房機", "00:11:22:33:44:55", "kitchen"))
        Prefs.addPrinter(app, PrinterCfg("d", "飲料機", "00:11:22:33:44:66", "drink"))
        Prefs.addPrinter(app, PrinterCfg("c", "櫃台機", "66:77:88:99:AA:BB", "all"))
        TestEnv.order("B1", "內用", items = arrayOf("雞排" to 2, "紅茶" to 1))
        TestEnv.order("B2", "內用", items = arrayOf("烏龍麵" to 1))
        val service = start()
        assertEquals("準備中…", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        waitFor { notice()?.startsWith("已處理 2 筆") == true }
        val firstPass = notice()
        waitFor { notice() != firstPass }

        assertEquals(listOf("B1", "B2"), printed("廚房機"))
        assertEquals(listOf("B1"), printed("飲料機"))
        assertEquals(listOf("B1", "B2"), printed("櫃台機"))
        assertEquals(2, tickets("00:11:22:33:44:55"))
        assertEquals(1, tickets("00:11:22:33:44:66"))
        assertEquals(2, tickets("66:77:88:99:AA:BB"))
        assertEquals(2, Prefs.handled(app))
        assertEquals(listOf(Station("kitchen", "廚房"), Station("drink", "飲料台")), Prefs.stations(app))
        assertTrue(Prefs.status(app).first)
    }

    private fun printedUnder(timing: String): List<String> {
        TestEnv.timing(timing)
        Prefs.savePrinters(app, listOf(PrinterCfg(timing, timing, "66:77:88:99:AA:BB", "all")))
        start()
        waitFor { notice()?.startsWith("已處理") == true }
        return printed(timing)
    }

    @Test
    fun printTimingDecidesWhichOrdersPrint() {
        TestEnv.order("T1", "內用", items = arrayOf("雞排" to 1))
        TestEnv.order("T2", "外帶", items = arrayOf("雞排" to 1))
        TestEnv.order("T3", "外帶", paid = true, items = arrayOf("雞排" to 1))
        TestEnv.order("T4", "外帶", status = "accepted", items = arrayOf("雞排" to 1))
        TestEnv.order("T5", "內用", status = "cancelled", paid = true, items = arrayOf("雞排" to 1))
        assertEquals(listOf("T1", "T3", "T4"), printedUnder("dinein_immediate_takeout_confirm"))
        assertEquals(listOf("T3", "T4"), printedUnder("after_accept_or_paid"))
        assertEquals(listOf("T1", "T2", "T3", "T4"), printedUnder("immediate"))
    }

    @Test
    fun failedPrintIsLoggedWithItsReasonAndRetriedNextPass() {
        TestEnv.bluetooth(false)
        Prefs.addPrinter(app, PrinterCfg("c", "櫃台機", "66:77:88:99:AA:BB", "all"))
        Prefs.addPrinter(app, PrinterCfg("x", "錯機", "66:77:88", "all"))
        TestEnv.order("R1", "內用", items = arrayOf("雞排" to 1))
        start()
        waitFor { Prefs.logs(app).any { "列印失敗 #R1 → 櫃台機：藍牙未開啟（下次自動重試）" in it } }
        TestEnv.bluetooth(true)
        waitFor { printed("櫃台機") == listOf("R1") }
        assertTrue(Prefs.logs(app).any { "列印失敗 #R1 → 錯機：MAC 位址無效：66:77:88" in it })
        assertEquals(1, tickets("66:77:88:99:AA:BB"))
    }

    @Test
    fun stopActionEndsTheRelay() {
        val service = start()
        waitFor { notice()?.startsWith("已處理") == true }
        relay!!.withIntent(Intent(app, RelayService::class.java).setAction(RelayService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val worker = RelayService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(service) as Thread
        worker.join(6_000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun bootStartsTheRelayOnlyWhenAutoPrintIsOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        Prefs.setAutoPrint(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RelayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
