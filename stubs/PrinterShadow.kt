/*
 * Stand-in for Bluetooth ESC/POS printers under Robolectric: a shadow of BluetoothDevice that gives
 * every RFCOMM connection a socket of its own (Robolectric's shares one, closed for good after the
 * first close) and keeps the bytes written to it, drained as they come, per printer MAC.
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class PrinterShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val sink = received.getOrPut(device.address) { ByteArrayOutputStream() }
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = synchronized(sink) { sink.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(sink) { sink.write(b, off, len) }
        })
        return socket
    }

    companion object {
        /** The bytes that each printer MAC received, over all its connections. */
        val received = ConcurrentHashMap<String, ByteArrayOutputStream>()
    }
}
