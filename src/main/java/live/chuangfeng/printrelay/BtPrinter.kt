/*
 * Sends one prepared byte payload to a classic Bluetooth printer by checking the adapter and MAC,
 * then opening an RFCOMM socket, writing and closing it. Every failure comes back as a message
 * string instead of an exception, so callers only need to test for null.
 */
package live.chuangfeng.printrelay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID

// 客制蓝牙列印：SPP 经典蓝牙连 MAC，直接把位图指令写入热敏机。
// 以 BluetoothDevice 直连（SPP UUID），连线前会先 cancelDiscovery。
object BtPrinter {

    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** 回傳 null=成功，否則為錯誤原因（顯示給使用者）。 */
    fun print(context: Context, mac: String, data: ByteArray): String? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return "無法取得藍牙服務"
        val adapter: BluetoothAdapter = manager.adapter ?: return "此裝置沒有藍牙"
        // 先檢查可恢復的條件（沒打開藍牙/MAC 無效），不當成崩潰。
        if (!adapter.isEnabled) return "藍牙未開啟"
        // getRemoteDevice throws on a malformed address; the lookup uses the trimmed MAC, while
        // the message shows it as given.
        val dev: BluetoothDevice = try {
            adapter.getRemoteDevice(mac.trim())
        } catch (e: Exception) {
            return "MAC 位址無效：" + mac
        }
        var socket: BluetoothSocket? = null
        return try {
            // An ongoing discovery slows RFCOMM connections, so it is stopped before connecting.
            adapter.cancelDiscovery()
            socket = dev.createRfcommSocketToServiceRecord(SPP)
            socket.connect()
            socket.outputStream.write(data)
            socket.outputStream.flush()
            // 給機器一點時間把緩衝列印完再關連線
            Thread.sleep(500)
            null
        } catch (e: Exception) {
            "連線失敗：" + (e.message ?: e.javaClass.simpleName)
        } finally {
            // This runs on both success and failure, and a close error is swallowed so it cannot
            // replace the result.
            try { socket?.close() } catch (_: Exception) {}
        }
    }
}
