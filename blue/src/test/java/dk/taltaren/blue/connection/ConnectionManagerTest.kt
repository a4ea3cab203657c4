package dk.taltaren.blue.connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor

import dk.taltaren.blue.Device
import dk.taltaren.blue.example.BluetoothHost

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalUnsignedTypes::class)
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private val host = BluetoothHost()
    private val connectionManager = ConnectionManager(host.context).apply { MIN_INTERVAL = 0 }
    private val device = Device(host.device("AA:BB:CC:DD:EE:02", "Peripheral"))
    private val responses = mutableListOf<List<Byte>?>()
    private val done = mutableListOf<String>()

    private fun connect(): BluetoothGatt {
        device.onResponse { responses += it?.toList() }
        connectionManager.connect(device)
        return host.accept(device.bluetoothDevice)
    }

    private fun request(type: BluetoothRequest.TYPE, data: ByteArray = byteArrayOf()) {
        connectionManager.request(BluetoothRequest(type, device, host.characteristic, { done += type.name }, data))
        host.idle()
    }

    @Test
    fun connectDiscoversServicesThenReportsConnected() {
        val connected = mutableListOf<Boolean>()
        device.onConnect { connected += it }
        connect()
        assertTrue(device.serviceString.contains("SERVICE: ${BluetoothHost.SERVICE_UUID}\n    ${BluetoothHost.CHARACTERISTIC_UUID}"))
        assertEquals(listOf(true), connected)
    }

    @Test
    fun readGivesTheValueToTheListenerAndRunsTheCallback() {
        connect()
        request(BluetoothRequest.TYPE.Read)
        assertEquals(listOf(0x2a.toByte()), responses.last())
        assertEquals(listOf("Read"), done)
    }

    @Test
    fun writeReachesThePeripheralAndRunsTheCallback() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.Write, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("Write"), done)
    }

    @Test
    fun writeWithoutResponseRunsItsCallbackAndTheLaterWriteCallbackIsHarmless() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.WriteNoResponse, byteArrayOf(9))
        assertArrayEquals(byteArrayOf(9), shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("WriteNoResponse"), done)
    }

    @Test
    fun notificationAndIndicationWriteTheCccDescriptorAndRunTheirCallbacks() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.Notification)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        request(BluetoothRequest.TYPE.Indication)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("Notification", "Indication"), done)
    }
}
