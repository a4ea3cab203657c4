/*
 * Drives ConnectionManager against BluetoothHost and checks what can be seen from outside:
 * listener calls, completion callbacks, bytes the peripheral received, error reports and
 * connection state. connect() registers the shared response listener, asks the manager to connect
 * and lets the host accept. request() queues a BluetoothRequest whose callback records a name, and
 * idles unless idle = false. Tests pass idle = false to queue several requests before any posted
 * callback runs, and use runOneTask() to stop partway through the queue.
 */
package dk.taltaren.blue.connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import dk.taltaren.blue.Device
import dk.taltaren.blue.example.BluetoothHost
import dk.taltaren.blue.services.Characteristic

import java.util.UUID

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private val listener: (ByteArray?) -> Unit = { responses += it?.toList() }

    private fun connect(device: Device = this.device): BluetoothGatt {
        device.onResponse(listener)
        connectionManager.connect(device)
        return host.accept(device.bluetoothDevice)
    }

    private fun request(
        type: BluetoothRequest.TYPE,
        data: ByteArray = byteArrayOf(),
        device: Device = this.device,
        characteristic: Characteristic = host.characteristic,
        idle: Boolean = true
    ) {
        // The name joins the type and the last two characters of the address, such as "Read 02"
        // for AA:BB:CC:DD:EE:02.
        val name = "$type ${device.bluetoothDevice.address.takeLast(2)}"
        connectionManager.request(BluetoothRequest(type, device, characteristic, { done += name }, data))
        if (idle) host.idle()
    }

    @Test
    fun connectDiscoversServicesThenReportsConnected() {
        val connected = mutableListOf<Boolean>()
        device.onConnect { connected += it }
        connect()
        // serviceString lists each service after "SERVICE: ", with its characteristics on the
        // following lines, indented four spaces.
        assertTrue(device.serviceString.contains("SERVICE: ${BluetoothHost.SERVICE_UUID}\n    ${BluetoothHost.CHARACTERISTIC_UUID}"))
        assertEquals(listOf(true), connected)
    }

    @Test
    fun readGivesTheValueToTheListenerAndRunsTheCallback() {
        connect()
        request(BluetoothRequest.TYPE.Read)
        assertEquals(listOf(0x2a.toByte()), responses.last())
        assertEquals(listOf("Read 02"), done)
    }

    @Test
    fun writeReachesThePeripheralAndRunsTheCallback() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.Write, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("Write 02"), done)
        // A Write request is expected to leave the characteristic at the default write type.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, host.gattCharacteristic.writeType)
    }

    @Test
    fun requestsCompleteWhenTheStackCallsBackBeforeTheCallReturns() {
        val gatt = connect()
        // Replacing Posting with the manager itself has the shadow call back from inside the read
        // and write calls, with nothing posted.
        shadowOf(gatt).setGattCallback(connectionManager)
        // Only the second request idles, so both requests run in one drain and must finish in
        // order.
        request(BluetoothRequest.TYPE.Read, idle = false)
        request(BluetoothRequest.TYPE.Write)
        assertEquals(listOf("Read 02", "Write 02"), done)
    }

    @Test
    fun lateWriteCallbackFromAnotherDeviceLeavesTheWriteInFlight() {
        val other = Device(host.device("AA:BB:CC:DD:EE:03", "Other"))
        val gatt = connect()
        connect(other)
        request(BluetoothRequest.TYPE.WriteNoResponse)
        // The write to the other device is queued without idling, and a single looper task runs
        // before the late callback arrives.
        request(BluetoothRequest.TYPE.Write, device = other, idle = false)
        shadowOf(host.context.mainLooper).runOneTask()
        // A write callback for the first device's gatt arrives while the other device's write is
        // in flight; it must not complete that write.
        connectionManager.onCharacteristicWrite(gatt, host.gattCharacteristic, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf("WriteNoResponse 02"), done)
        host.idle()
        assertEquals(listOf("WriteNoResponse 02", "Write 03"), done)
    }

    @Test
    fun writeWithoutResponseRunsItsCallbackAndTheLaterWriteCallbackIsHarmless() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.WriteNoResponse, byteArrayOf(9))
        assertArrayEquals(byteArrayOf(9), shadowOf(gatt).latestWrittenBytes)
        // There is exactly one entry: the write callback that comes later does not run the
        // request's callback a second time.
        assertEquals(listOf("WriteNoResponse 02"), done)
    }

    @Test
    fun notificationAndIndicationWriteTheCccDescriptorAndRunTheirCallbacks() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.Notification)
        // The CCC descriptor receives the framework's enable value for notifications, and then,
        // after the Indication request, the enable value for indications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        request(BluetoothRequest.TYPE.Indication)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("Notification 02", "Indication 02"), done)
    }

    @Test
    fun notificationsReachResponseListenersUntilDisabledOrRemoved() {
        val gatt = connect()
        // The notification reaches the response listener with no request and no idling, because
        // Posting passes changes straight on.
        host.notify(gatt, byteArrayOf(7))
        assertEquals(listOf<Byte>(7), responses.last())

        // NOTIFY.DISABLE supplies the data that turns notifications off, which arrives as the
        // framework's disable value.
        request(BluetoothRequest.TYPE.Notification, BluetoothRequest.NOTIFY.DISABLE.value)
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        device.removeResponse(listener)
        host.notify(gatt, byteArrayOf(8))
        // After removeResponse the listener misses the byte 8, so the last entry is still 7.
        assertEquals(listOf<Byte>(7), responses.last())
    }

    @Test
    fun descriptorRequestWritesItsBytesAndRunsItsCallback() {
        val gatt = connect()
        val descriptor = host.gattCharacteristic.getDescriptor(BluetoothHost.CCC_UUID)
        // A Descriptor request carries its own descriptor and writes exactly the given bytes to
        // it.
        connectionManager.request(BluetoothRequest(
            BluetoothRequest.TYPE.Descriptor, device, host.characteristic, { done += "Descriptor" }, byteArrayOf(2, 0), descriptor
        ))
        host.idle()
        assertArrayEquals(byteArrayOf(2, 0), shadowOf(gatt).latestWrittenBytes)
        assertEquals(listOf("Descriptor"), done)
    }

    @Test
    fun requestTheStackCannotStartIsRetriedThenDroppedAndReported() {
        connect()
        val errors = mutableListOf<Int?>()
        device.onError { errors += it }
        // This uses the same service, but a random characteristic UUID that the peripheral does
        // not offer, so requests on it cannot start.
        val missing = Characteristic("missing", BluetoothHost.SERVICE_UUID, UUID.randomUUID())
        request(BluetoothRequest.TYPE.Read, idle = false)
        request(BluetoothRequest.TYPE.Read, characteristic = missing, idle = false)
        request(BluetoothRequest.TYPE.WriteNoResponse, characteristic = missing, idle = false)
        request(BluetoothRequest.TYPE.Write)

        // The valid Read and Write complete. Both requests on the missing characteristic are
        // dropped after MAX_RETRIES + 1 attempts, and each is reported once through onError with
        // code 0.
        assertEquals(listOf("Read 02", "Write 02"), done)
        assertEquals(missing, device.errorCommand?.characteristic)
        assertEquals(connectionManager.MAX_RETRIES + 1, device.errorCommand?.retries)
        assertEquals(listOf<Int?>(0, 0), errors)
    }

    @Test
    fun readAndWriteThePeripheralKeepsRejectingAreRetriedThenDroppedAndReported() {
        connect()
        val failed = mutableListOf<BluetoothRequest.TYPE?>()
        device.onError { failed += device.errorCommand?.type }
        // From here on, Posting answers every read and write with GATT_FAILURE.
        host.answer = BluetoothGatt.GATT_FAILURE
        request(BluetoothRequest.TYPE.Read, idle = false)
        request(BluetoothRequest.TYPE.Write, idle = false)
        // Run task by task, as a read resent without end would keep idle() from returning.
        repeat(60) { shadowOf(host.context.mainLooper).runOneTask() }
        // The Read is given up before the Write, each after MAX_RETRIES + 1 attempts, and neither
        // completion callback runs.
        assertEquals(listOf(BluetoothRequest.TYPE.Read, BluetoothRequest.TYPE.Write), failed)
        assertEquals(connectionManager.MAX_RETRIES + 1, device.errorCommand?.retries)
        assertEquals(listOf<String>(), done)
    }

    @Test
    fun failedServiceDiscoveryDisconnects() {
        val gatt = connect()
        // Calling the wrapped callback directly simulates service discovery failing with status
        // 133.
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, 133)
        assertFalse(shadowOf(gatt).isConnected)
        assertFalse(device.isConnected)
    }

    @Test
    fun stackDisconnectMarksTheDeviceDisconnectedAndTellsItsListeners() {
        val connected = mutableListOf<Boolean>()
        device.onConnect { connected += it }
        val gatt = connect()
        shadowOf(gatt).notifyDisconnection(device.bluetoothDevice.address)
        assertFalse(device.isConnected)
        assertEquals(listOf(true, false), connected)
    }

    @Test
    fun disconnectDropsOnlyThatDevicesPendingRequests() {
        val other = Device(host.device("AA:BB:CC:DD:EE:03", "Other"))
        connect()
        connect(other)
        // The queue holds Write 02, Read 03 and Read 02. Three looper tasks run before the first
        // device is disconnected, and only the other device's read completes.
        request(BluetoothRequest.TYPE.Write, idle = false)
        request(BluetoothRequest.TYPE.Read, device = other, idle = false)
        request(BluetoothRequest.TYPE.Read, idle = false)
        repeat(3) { shadowOf(host.context.mainLooper).runOneTask() }
        connectionManager.disconnect(device)
        host.idle()
        assertEquals(listOf("Read 03"), done)
    }

    @Test
    fun callbacksAfterDisconnectEmptiedTheQueueAreIgnored() {
        val gatt = connect()
        request(BluetoothRequest.TYPE.Read, idle = false)
        shadowOf(host.context.mainLooper).runOneTask()
        connectionManager.disconnect(device)
        host.idle()
        // A descriptor-write callback after the disconnect must not complete anything. done stays
        // empty, so the read's own callback never ran either.
        connectionManager.onDescriptorWrite(gatt, host.gattCharacteristic.getDescriptor(BluetoothHost.CCC_UUID), BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf<String>(), done)
    }

    @Test
    fun closeMarksEveryDeviceDisconnected() {
        val other = Device(host.device("AA:BB:CC:DD:EE:03", "Other"))
        connect()
        connect(other)
        connectionManager.close()
        assertFalse(device.isConnected)
        assertFalse(other.isConnected)
    }

    @Test
    fun connectionStateFollowsTheSystemAndClosesAGattItDoesNotList() {
        connect()
        // This is true because accept registered the device as GATT-connected with
        // BluetoothManager.
        assertTrue(connectionManager.getConnectionState(device.bluetoothDevice))

        val other = Device(host.device("AA:BB:CC:DD:EE:03", "Other"))
        connectionManager.connect(other)
        // A device the system does not list as connected reads as disconnected, and the gatt just
        // opened for it is closed.
        assertFalse(connectionManager.getConnectionState(other.bluetoothDevice))
        assertTrue(shadowOf(shadowOf(other.bluetoothDevice).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun readRssiGivesTheCallbackTheGattsRssi() {
        val gatt = connect()
        shadowOf(gatt).setRssi(-70)
        var rssi = 0
        // No idle is needed: the RSSI callback arrives before readRssi returns.
        connectionManager.readRssi(device.bluetoothDevice) { rssi = it }
        assertEquals(-70, rssi)
    }
}
