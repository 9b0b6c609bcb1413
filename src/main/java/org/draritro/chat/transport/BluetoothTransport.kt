package org.draritro.chat.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.draritro.chat.domain.PeerEndpoint
import org.draritro.chat.domain.TransportType

/**
 * Bluetooth transport: RFCOMM streams to the app's one service UUID on paired devices.
 */
class BluetoothTransport(private val context: Context) {

    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter

    fun pairedDevices(): List<BluetoothDevice> = adapter.bondedDevices.toList()

    /**
     * Runs on Dispatchers.IO because the RFCOMM connect blocks.
     */
    suspend fun connect(device: BluetoothDevice): TransportConnection = withContext(Dispatchers.IO) {
        val sock = device.createRfcommSocketToServiceRecord(SERVICE_UUID)
        sock.connect()
        StreamConnection(
            TransportType.BLUETOOTH_RFCOMM,
            PeerEndpoint.Bluetooth(device.address, device.name, SERVICE_UUID.toString()),
            sock.inputStream,
            sock.outputStream,
            onClose = sock::close
        )
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("d2bc56d3-07ea-4857-ad87-1178bf0254ef")
    }
}
