/*
 * Simulates the phone's Bluetooth stack and one peripheral on top of Robolectric shadows. Devices
 * are made and named with device(), offered to running scans with advertise(), and answered with
 * accept() once the code under test has called connectGatt. accept wraps the stack's callback in
 * Posting, so read and write results arrive later on the main looper with answer as their status.
 * Callers then drive that looper with idle(), or one task at a time.
 */
package dk.taltaren.blue.example

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper

import dk.taltaren.blue.services.Characteristic

import java.time.Duration
import java.util.UUID

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, played by Robolectric's Bluetooth shadows: the phone's Bluetooth stack and one
 * peripheral with a service whose characteristic can be read, written and notified.
 */
class BluetoothHost {
    val context: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val gattCharacteristic = BluetoothGattCharacteristic(
        CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply {
        // The CCC descriptor gives Notification, Indication and Descriptor requests something to
        // write.
        addDescriptor(BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        // This is the starting value, which a Read returns as the single byte 0x2a.
        value = byteArrayOf(0x2a)
    }
    /**
     * Shares the service and characteristic UUIDs of gattCharacteristic, so requests made with it
     * reach the characteristic that accept offers.
     */
    val characteristic = Characteristic("value", SERVICE_UUID, CHARACTERISTIC_UUID)

    /** The status the peripheral answers reads and writes with; an error status rejects them. */
    var answer = BluetoothGatt.GATT_SUCCESS

    /**
     * Grants the runtime Bluetooth permissions and switches the adapter on, so scanning and
     * connecting are not refused from the start.
     */
    init {
        shadowOf(context)
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    fun device(address: String, name: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Each call hands the shadow a set holding just this one device.
     */
    fun bond(device: BluetoothDevice) = shadowOf(adapter).setBondedDevices(setOf(device))

    /** Hands an advertisement of [device] to every running scan, as the stack does. */
    fun advertise(device: BluetoothDevice) {
        // The result has no scan record, an RSSI of -60 and a zero timestamp. When no scan is
        // running, the loop below does nothing.
        val result = ScanResult(device, null, -60, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /**
     * Answers the newest connectGatt to [device]: the peripheral offers its service and the link
     * comes up. The read, write and descriptor write callbacks are posted on the main looper, as the
     * real stack calls them later from its own thread.
     */
    fun accept(device: BluetoothDevice): BluetoothGatt {
        // last() throws if nothing has called connectGatt on this device yet.
        val gatt = shadowOf(device).bluetoothGatts.last()
        val stack = shadowOf(gatt)
        stack.addDiscoverableService(
            BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(gattCharacteristic) }
        )
        // Lets setCharacteristicNotification succeed for this characteristic on the shadow gatt.
        stack.allowCharacteristicNotification(gattCharacteristic)
        stack.setGattCallback(Posting(stack.gattCallback))
        // Registers the device as GATT-connected with BluetoothManager, which the tests'
        // getConnectionState checks follow.
        shadowOf(context.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        stack.notifyConnection(device.address)
        // Drains the looper so that service discovery and the connect report have both run before
        // the gatt is returned.
        idle()
        return gatt
    }

    /** The peripheral notifies [bytes]. */
    fun notify(gatt: BluetoothGatt, bytes: ByteArray) {
        gattCharacteristic.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, gattCharacteristic, bytes)
    }

    /**
     * Advances the main looper clock by the given number of seconds and runs every task due by
     * then; zero runs only what is due now.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Passes connection, discovery, RSSI and change callbacks straight on, but posts read, write
     * and descriptor-write results. answer is read only when the posted task runs. It replaces the
     * stack's status for reads and writes, but not for descriptor writes.
     */
    private inner class Posting(private val target: BluetoothGattCallback) : BluetoothGattCallback() {
        private val handler = Handler(Looper.getMainLooper())

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            target.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            target.onServicesDiscovered(gatt, status)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) =
            target.onReadRemoteRssi(gatt, rssi, status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) =
            target.onCharacteristicChanged(gatt, c)

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post { target.onCharacteristicRead(gatt, c, answer) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post { target.onCharacteristicWrite(gatt, c, answer) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            handler.post { target.onDescriptorWrite(gatt, d, status) }
        }
    }

    companion object {
        /**
         * These UUIDs tie the offered service, gattCharacteristic and characteristic together;
         * CCC_UUID names the descriptor added to the characteristic.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
