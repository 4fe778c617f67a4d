/*
 * Starts RelayService as a foreground service after boot, but only when Prefs.autoPrint is on; any
 * other broadcast action is ignored.
 */
package live.chuangfeng.printrelay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 开机自启：仅当开启自动列印时才拉起前台服务
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!Prefs.autoPrint(context)) return
        val svc = Intent(context, RelayService::class.java)
        context.startForegroundService(svc)
    }
}
