/*
 * Wraps a BluetoothDevice and relays its events to listeners registered by callers. GATT-side code
 * pushes events in through onCharacteristicChanged, the serviceString setter, onCommandError and
 * the isConnected setter. Response and connection listeners are kept in sets, while errors go to a
 * single replaceable callback. Equality, hashing and serialization all rest on the wrapped device.
 */
package dk.taltaren.blue

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

import dk.taltaren.blue.connection.BluetoothRequest

import java.io.Serializable
import java.util.HashSet

import kotlin.ExperimentalUnsignedTypes

import timber.log.Timber

@ExperimentalUnsignedTypes
class Device(val bluetoothDevice: BluetoothDevice) : Serializable {
    var name = bluetoothDevice.name ?: ""

    /**
     * The set ignores a second registration of the same function object, and removal needs that
     * same object.
     */
    private val notifyResponse = HashSet<((ByteArray?) -> Unit)?>()

    private var error: ((Int?) -> Unit)? = null

    private val notifyConnect = HashSet<((Boolean) -> Unit)?>()
    /**
     * Holds the last failed request; it is set before the error callback runs so that the callback
     * can read it.
     */
    var errorCommand: BluetoothRequest? = null
    private var firstConnectionAttempt = true
    var isConnected = false
        set(value) {
            // Listeners fire when the value changes, and also on the first set, the result of the
            // first connection attempt, even when it is the same value.
            val isDifferent = field != value
            field = value
            if (isDifferent || firstConnectionAttempt){
                notifyConnect.forEach { it?.invoke(field) }
            }
            firstConnectionAttempt = false
        }


    fun onCharacteristicChanged(c: BluetoothGattCharacteristic) {
        // Each response listener receives the characteristic's current value.
        notifyResponse.forEach { it?.invoke(c.value) }
    }

    var serviceString: String = ""
        set(value) {
            field = value
            // Response listeners get null here, which tells them the service string changed rather
            // than that data arrived.
            notifyResponse.forEach { it?.invoke(null) }
        }

    fun onCommandError(command: BluetoothRequest) {
        Timber.e("Command error: ${command.type}")
        errorCommand = command
        // Only the one callback set through onError is told of the failure, and it always receives
        // 0.
        error?.invoke(0)
    }

    override fun equals(other: Any?): Boolean {
        // A Device equals its own BluetoothDevice as well as any Device wrapping it, and hashCode
        // uses the device's hash to match.
        if (other is BluetoothDevice) {
            return this.bluetoothDevice == other
        }
        if (other !is Device) return false
        return this.bluetoothDevice == other.bluetoothDevice
    }

    override fun hashCode(): Int {
        return bluetoothDevice.hashCode()
    }

    /**
     * BluetoothDevice is not Serializable, so a Device is serialized as its address. The copy
     * wraps the adapter's BluetoothDevice for that address, with no listeners, and is not connected.
     */
    private fun writeReplace(): Any = Address(bluetoothDevice.address)

    private class Address(val address: String) : Serializable {
        private fun readResolve(): Any = Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
    }

    fun onResponse(f: (ByteArray?) -> Unit) {
        var added = false
        if (!notifyResponse.contains(f)) {
            added = notifyResponse.add(f)
        }
        Timber.i("onResponse() $added ${notifyResponse.size} listeners")
        notifyResponse.forEach { n ->  Timber.d("\n\tnotifying ${n?.hashCode() ?: 0}")}
    }

    fun removeResponse(f: (ByteArray?) -> Unit) {
        notifyResponse.remove(f)
        Timber.w("removeResponse() ${notifyResponse.size} listeners")
    }

    fun onError(f: ((Int?) -> Unit)?) {
        error = f
    }


    fun onConnect(f: (Boolean) -> Unit) {
        var added = false
        if (!notifyConnect.contains(f)) {
            added = notifyConnect.add(f)
        }
        // A listener added while connected is told true at once, even if it was already
        // registered.
        if (isConnected){
            f.invoke(true)
        }
        Timber.i("onConnect() $added ${notifyConnect.size} listeners")
    }

    fun removeConnect(f: (Boolean) -> Unit) {
        notifyConnect.remove(f)
        Timber.w("removeConnect() ${notifyConnect.size} listeners")
    }
}
