/*
 * Runs as an Android foreground service that polls Firestore for recent orders and prints them as
 * tickets on Bluetooth printers. The first start command launches one worker thread that runs
 * loop(). Each pass of loop() signs in, reloads stations, the item-to-station map and the print
 * timing at most every five minutes, then hands orders from the last 30 minutes to printOrder,
 * oldest first. Prefs records each printed order and printer pair, so later passes skip it and a
 * failed print is tried again. The volatile running flag lets the loop finish its current pass and
 * stop.
 */
package live.chuangfeng.printrelay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RelayService : Service() {

    companion object {
        const val CHANNEL = "relay_channel"
        const val ACTION_STOP = "live.chuangfeng.printrelay.STOP"
        const val ACTION_LOG = "live.chuangfeng.printrelay.LOG"
    }

    /**
     * Written on the main thread by the stop action and onDestroy, and read by the worker thread,
     * so it must be volatile for the worker to see the change.
     */
    @Volatile
    private var running = true
    private var worker: Thread? = null
    private var stations: List<Station> = emptyList()
    private var itemStation: Map<String, String> = emptyMap()
    private var lastSettingsAt = 0L
    /**
     * Number of orders that printed at least one ticket. onCreate loads it from Prefs, so the
     * count survives a service restart.
     */
    private var handled = 0

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Uses notification id 1, which updateNotification reuses so the same ongoing notification
        // is replaced rather than a new one added.
        startForeground(1, buildNotification("準備中…"))
        handled = Prefs.handled(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            running = false
            stopSelf()
            return START_NOT_STICKY
        }
        // The null check keeps repeated start commands from starting a second polling thread.
        if (worker == null) {
            worker = Thread { loop() }.also { it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ----------------------------------------------------------- main loop
    private fun loop() {
        while (running) {
            try {
                // The continue skips the 4-second sleep at the bottom of the loop, so a failed
                // sign-in is retried after 5 seconds.
                if (!FirestoreApi.ensureAuth(this)) {
                    Prefs.setStatus(this, false, "Firebase 登入失敗")
                    log("Firebase 登入失敗，稍後重試")
                    Thread.sleep(5000)
                    continue
                }

                val now = System.currentTimeMillis()
                // Re-sync stations and item mapping every 5 minutes
                if (stations.isEmpty() || now - lastSettingsAt > 5 * 60 * 1000) {
                    val (st, map, timing) = FirestoreApi.fetchStationsAndItemMap(this)
                    // An empty station list keeps the previous stations, but the item map and
                    // print timing are always replaced.
                    if (st.isNotEmpty()) {
                        stations = st
                        Prefs.saveStations(this, st)
                    }
                    itemStation = map
                    printTiming = timing
                    lastSettingsAt = now
                    log("已同步設定：${stations.size} 個區域、${itemStation.size} 個品項")
                    Prefs.setStatus(this, true, "已同步設定")
                }

                val orders = FirestoreApi.fetchRecentOrders(20)
                // Only orders from the last 30 minutes, oldest first
                val fresh = orders.filter { it.createdAt > now - 30 * 60 * 1000 }
                fresh.sortedBy { it.createdAt }.forEach { printOrder(it) }

                updateNotification()
            } catch (e: Exception) {
                Prefs.setStatus(this, false, e.message ?: "連線錯誤")
                log("連線錯誤：${e.message}")
            }
            try {
                Thread.sleep(4000)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    /**
     * Any value other than "immediate" or "after_accept_or_paid" uses the else branch in
     * shouldPrint.
     */
    private var printTiming = "dinein_immediate_takeout_confirm"

    private fun printOrder(order: PrintOrder) {
        if (!shouldPrint(order)) return
        val printers = Prefs.printers(this)
        if (printers.isEmpty()) {
            log("有訂單 #${order.number} 但尚未設定印表機")
            return
        }
        // An item missing from the map goes to the first station, or to "kitchen" if no stations
        // are loaded.
        val byStation = order.items.groupBy {
            itemStation[it.name] ?: stations.firstOrNull()?.id ?: "kitchen"
        }
        var printedAny = false
        var printedBefore = false
        for (p in printers) {
            if (Prefs.isPrinted(this, order.id, p.id)) {
                printedBefore = true
                continue
            }
            // A printer with the station id "all" gets the whole order as a counter ticket. Other
            // printers get only their station's items and are skipped when they have none.
            val items = if (p.stationId == "all") order.items
            else byStation[p.stationId].orEmpty()
            if (items.isEmpty()) continue
            val counter = p.stationId == "all"
            val stationName = if (counter) "櫃台" else Prefs.stationName(this, p.stationId)
            val ticket = if (counter) EscPos.counterTicket(order)
            else EscPos.ticket(order.copy(items = items), stationName)
            val err = BtPrinter.print(this, p.mac, EscPos.toBytes(ticket))
            if (err == null) {
                Prefs.markPrinted(this, order.id, p.id)
                printedAny = true
                log("已列印 #${order.number} → ${p.name}（$stationName）")
            } else {
                log("列印失敗 #${order.number} → ${p.name}：$err（下次自動重試）")
            }
        }
        // The count goes up once per order, in the call in which its first printer succeeded.
        if (printedAny && !printedBefore) {
            handled += 1
            Prefs.setHandled(this, handled)
        }
    }

    // ----------------------------------------------------------- helpers
    private fun updateNotification() {
        val text = "已處理 $handled 筆 · ${
            SimpleDateFormat("HH:mm:ss", Locale.TAIWAN).format(Date())
        }"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("星河出單中繼")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on first use. A channel that already exists keeps its
        // settings.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "出單中繼", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun log(line: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.TAIWAN).format(Date())
        Prefs.log(this, "$ts $line")
        // The broadcast carries no data. Receivers in this package must read the new line from
        // Prefs.
        sendBroadcast(Intent(ACTION_LOG).setPackage(packageName))
    }

    /**
     * Cancelled orders never print. With the default timing, a pending, unpaid takeout order waits
     * until it is accepted or paid, while a dine-in (內用) order prints at once.
     */
    private fun shouldPrint(order: PrintOrder): Boolean {
        if (order.status == "cancelled") return false
        val accepted = order.status != "pending"
        return when {
            printTiming == "immediate" -> true
            printTiming == "after_accept_or_paid" -> accepted || order.paid
            else -> order.diningType.contains("內用") || accepted || order.paid
        }
    }
}
