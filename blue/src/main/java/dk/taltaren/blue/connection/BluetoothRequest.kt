/*
 * Describes one Bluetooth operation: its kind, target device and characteristic, an optional
 * payload and descriptor, and a completion callback that does nothing unless one is given.
 */
package dk.taltaren.blue.connection

import android.bluetooth.BluetoothGattDescriptor

import dk.taltaren.blue.Device
import dk.taltaren.blue.services.Characteristic

class BluetoothRequest(
    val type: TYPE,
    val device: Device,
    val characteristic: Characteristic,
    val callback: () -> Unit = {},
    val data: ByteArray = byteArrayOf(),
    val descriptor: BluetoothGattDescriptor? = null
) {

    enum class TYPE {
        Write, WriteNoResponse, Read, Notification, Indication, Descriptor
    }

    enum class NOTIFY(val value: ByteArray) {
        ENABLE(byteArrayOf(1)), DISABLE(byteArrayOf(0))
    }

    // Volatile, so a write on one thread is seen by reads on other threads.
    @Volatile
    var hasBeenRun = false
    var retries = 0
}
