package dk.taltaren.blue.connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler

import dk.taltaren.blue.BluetoothHelper
import dk.taltaren.blue.ByteUtils
import dk.taltaren.blue.Device
import dk.taltaren.blue.ServicesDiscoveredErrorCodes
import dk.taltaren.blue.refresh
import dk.taltaren.blue.services.Characteristic
import dk.taltaren.blue.toHexString

import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.ExperimentalUnsignedTypes

import timber.log.Timber

/**
 *  Connection Manager
 *  This class manages the bluetooth connection/client and any communication between
 *  Devices.
 */
@ExperimentalUnsignedTypes
class ConnectionManager(private val context: Context) : BluetoothGattCallback() {
    var debugLogging = true

    /**
     * In milliseconds.
     */
    var MIN_INTERVAL = 12L
    var MAX_RETRIES = 3

    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * or indications on and off.
     */
    private val CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Keyed by Bluetooth address, which is how each GATT callback finds its Device.
     */
    private val registeredDevices = ConcurrentHashMap<String, Device>()
    /**
     * Entries may be null since connectGatt can return null. Every lookup filters them out.
     */
    private val connectedGatts = ArrayList<BluetoothGatt?>()

    /**
     * Queue of pending requests, sent one at a time while waiting
     * for a response from the callback
     */
    private var commandBuffer = ConcurrentLinkedQueue<BluetoothRequest>()

    private val handler by lazy { Handler(context.mainLooper) }
    private var rssiCallback: ((Int) -> Unit)? = null

    /** TEMP db break-time variables  */
    private var lastChange = System.currentTimeMillis()
    private var lastTime = System.currentTimeMillis()

    /**
     * Connects to a Device
     * @param device Device
     */
    fun connect(device: Device, auto: Boolean = false) {
        // Analyze if it is a reconnect - if its so; we don't want another gatt to be appended.
        var isConnectedAlready = false
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
                .forEach { connectedDevice ->
                    if (debugLogging) Timber.d("Connect to ${device.bluetoothDevice.address} - already connected device: ${connectedDevice.address}")
                }
            // isConnectedAlready ends up holding the state of the last gatt checked. If the system
            // reports the device as not connected, getConnectionState closes and removes those
            // gatt entries, so a fresh gatt is created below.
            isConnectedAlready = getConnectionState(gatt.device)

            if (debugLogging) Timber.d("Connect to (${device.bluetoothDevice.address} - Reconnection?: ${!isConnectedAlready}")
        }
        if (!isConnectedAlready) {
            val gatt = device.bluetoothDevice.connectGatt(context, auto, this, BluetoothDevice.TRANSPORT_LE)

            // Callbacks look the device up by address. Until it is registered below, a callback
            // finds no entry and its device update is skipped.
            connectedGatts += gatt
            registeredDevices.elements().iterator().forEach { conn: Device ->
                if (debugLogging) Timber.d("registered devices: $conn - ${conn.bluetoothDevice.address}")
            }
            if (debugLogging) Timber.v("Do-connect to: $device - ${device.bluetoothDevice.address}")
            registeredDevices[device.bluetoothDevice.address] = device
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        rssiCallback?.invoke(rssi)
    }

    fun readRssi(device: BluetoothDevice, callback: (Int) -> Unit) {
        // Only one RSSI callback is held. A newer readRssi call replaces the previous one, for
        // every device.
        rssiCallback = callback
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            gatt.readRemoteRssi()
        }
    }

    /**
     * Disconnects from a Device
     * @param device Device
     */
    fun disconnect(device: Device) {
        // Pending requests for this device are dropped first, so none is sent to a gatt that is
        // going down, and the queue moves on to other devices' requests without waiting for a
        // callback to the dropped one. The gatt itself stays in connectedGatts.
        commandBuffer.removeAll { it.device == device }
        handler.post { sendNext() }
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            gatt.disconnect()
        }
    }

    /**
     * This method calls `disconnect` on all connected Devices and clears the
     * registeredDevices list. Should be called after use!
     */
    fun close() {
        // The queue is cleared first. isConnected is reset before the registry is cleared, because
        // once it is cleared no device can be found by address.
        commandBuffer.clear()

        connectedGatts.filterNotNull().forEach { gatt: BluetoothGatt ->
            registeredDevices[gatt.device.address]?.isConnected = false
            gatt.disconnect()
        }
        registeredDevices.clear()
        connectedGatts.clear()
    }

    /**
     * Check the connectionstate of a `Device` and update the
     * `isConnected` property
     * @param device Device
     * @return `isConnected`: `Boolean`
     */
    fun getConnectionState(device: BluetoothDevice): Boolean {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val isConnected = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
            .any { it.address == device.address }
        // This check has side effects. When the system reports the device as not connected, every
        // gatt for it is closed and removed from connectedGatts.
        if (isConnected)
            registeredDevices[device.address]?.isConnected = isConnected
        else {
            val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device }
            deviceGattInstances.forEach { gatt: BluetoothGatt ->
                connectedGatts.remove(gatt)
                gatt.close()
                registeredDevices[gatt.device.address]?.isConnected = isConnected
            }

        }

        return isConnected
    }

    /**
     * Refreshes the GATT service and returns `isRefreshed` if the
     * the refresh went smoothly
     * @param device Device
     * @return `success`: `Boolean`
     */
    fun refreshGatt(device: BluetoothDevice): Boolean {
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device }
        deviceGattInstances.forEach { gatt ->
            try {
                // Returns the first gatt's refresh result. Only an exception moves on to the next
                // gatt for the device.
                return gatt.refresh()
            } catch (e: Exception) {
                Timber.w("Didn't refresh Gatt")
            }
        }
        Timber.e("Didn't refresh Gatt")
        return false
    }

    /**-----------------------------------------
     *              Callback Methods
     *-----------------------------------------*/

    /**
     * Returns the BluetoothGattCharacteristic for [characteristic] from the [gatt]
     * @param characteristic Characteristic
     */
    private fun getCharacteristic(gatt: BluetoothGatt, characteristic: Characteristic): BluetoothGattCharacteristic? {
        // Null when the service is not among the discovered services, or when the characteristic
        // lookup throws.
        return gatt.services.firstOrNull { it.uuid == characteristic.serviceUuid }?.run {
            try {
                getCharacteristic(characteristic.uuid)
            } catch (e: Exception) {
                return null
            }
        }
    }

    /**
     * Callback for when connection state changes - STATE_CONNECTED & STATE_DISCONNECTED
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (debugLogging) Timber.v("onConnectionStateChange: ${gatt.device.address}")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                if (debugLogging) Timber.d("STATE_CONNECTED")
                // A device is marked connected only once services are known: here if they are
                // already cached, otherwise in onServicesDiscovered.
                if (gatt.services.isEmpty()) {
                    gatt.discoverServices()
                } else {
                    registeredDevices[gatt.device.address]?.isConnected = true
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                val disconnectReason = when (status) {
                    BluetoothHelper.GATT_SUCCESS -> "Programmatically disconnected"
                    BluetoothHelper.GATT_OUT_OF_RANGE -> "Device went out of range"
                    BluetoothHelper.GATT_DISCONNECT_BY_DEVICE -> "Disconnected by device"
                    BluetoothHelper.GATT_ISSUE_WITH_BOND -> "Issue with bond"
                    BluetoothHelper.GATT_ERROR, BluetoothHelper.CONNECTION_FAILED_TO_BE_ESTABLISHED -> "Device not found"
                    else -> "Unknown reason"
                }
                if (debugLogging) Timber.w("STATE_DISCONNECTED: $disconnectReason")
                registeredDevices[gatt.device.address]?.isConnected = false
                // The closed gatt stays in connectedGatts until getConnectionState or close
                // removes it.
                gatt.close()
            }
        }
    }

    /**
     * Callback for when services are discovered
     * and they are populated with Characteristics etc.
     * @param gatt BluetoothGatt
     * @param status Int
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                gatt.services.forEach { service ->
                    val characteristicTexts = StringBuilder()
                    service.characteristics.forEach { btgc ->
                        characteristicTexts.append("\n    ${btgc.uuid}")
                    }

                    if (debugLogging) Timber.i("Service found:\n  ${service.uuid}")
                    if (debugLogging) Timber.d("Characteristics: $characteristicTexts")
                }

                val servicesText = StringBuilder()
                gatt.services.forEach { service ->
                    servicesText.append("SERVICE: ${service.uuid}")
                    service.characteristics.forEach { btgc ->
                        servicesText.append("\n    ${btgc.uuid}")
                    }
                    servicesText.append("\n\n")
                }
                // Example of the format: "SERVICE: <service uuid>\n    <characteristic uuid>\n\n"
                // for each service.
                registeredDevices[gatt.device.address]?.serviceString = servicesText.toString()

                // This is where we are ready to start using the device
                registeredDevices[gatt.device.address]?.isConnected = true
            }
            else -> {
                Timber.w("onServicesDiscovered GATT_FAILURE: ${gatt.device.name}")
                Timber.e("ServicesDiscovered: ${ServicesDiscoveredErrorCodes().getErrorMessage(status)}")
                // A failed discovery ends the connection rather than leaving a device that cannot
                // be used.
                gatt.disconnect()
            }

        }
    }

    /**
     * Callback for when a characteristic's value was read
     * @param gatt BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     * @param status Int
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, status)
        if (debugLogging) Timber.d("onCharacteristicRead($status): ${characteristic.uuid} - ${ByteUtils().toHexString(characteristic.value)}")
        if (status == BluetoothGatt.GATT_SUCCESS) {
            registeredDevices[gatt.device.address]?.onCharacteristicChanged(characteristic)
            // Only a Read that was actually sent is completed here. On failure the flag is
            // cleared and a retry counted, so sendNext sends the same head again until
            // MAX_RETRIES drops it.
            if (commandBuffer.peek()?.hasBeenRun == true && commandBuffer.peek().type == BluetoothRequest.TYPE.Read)
                commandBuffer.poll().callback.invoke()
        } else commandBuffer.peek()?.let {
            it.hasBeenRun = false
            it.retries += 1
        }

        // Posted to the main looper, not run on the GATT callback thread, so queue handling stays
        // on the handler's thread.
        handler.post { sendNext() }
    }

    /**
     * Callback for when a characteristic has been written
     * @param gatt BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     * @param status Int
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        if (debugLogging) Timber.d("onCharacteristicWrite($status): ${characteristic.uuid} - ${ByteUtils().toHexString(characteristic.value)}")
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> {
                registeredDevices[gatt.device.address]?.onCharacteristicChanged(characteristic)
                // A callback from another device's gatt, such as a late one for its dequeued
                // WriteNoResponse, leaves this device's Write in flight.
                if (commandBuffer.peek()?.hasBeenRun == true && commandBuffer.peek().type == BluetoothRequest.TYPE.Write &&
                    commandBuffer.peek().device.bluetoothDevice == gatt.device) {
                    commandBuffer.poll().callback.invoke()
                    handler.post { sendNext() }
                }
            }
            // As for a read, a failed write is sent again and counts a retry.
            else -> commandBuffer.peek()?.let {
                it.hasBeenRun = false
                it.retries += 1
                handler.post { sendNext() }
            }
        }
    }

    /**
     * Callback for when a characteristic has changed notification and indication events
     * @param gatt BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        if (debugLogging) Timber.d("onCharacteristicChanged: ${characteristic.uuid} - ${ByteUtils().toHexString(characteristic.value)}")
        registeredDevices[gatt.device.address]?.onCharacteristicChanged(characteristic)
    }

    /**
     * Callback for when descriptor has been written
     * @param gatt BluetoothGatt
     * @param descriptor BluetoothGattDescriptor
     * @param status Int
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        if (debugLogging) Timber.d("onDescriptorWrite($status): ${descriptor.uuid}")
        // A Descriptor request is removed whatever the status, but its callback runs only on
        // success.
        if (commandBuffer.peek()?.hasBeenRun == true && commandBuffer.peek().type == BluetoothRequest.TYPE.Descriptor) {
            val cmd = commandBuffer.poll()
            if (status == BluetoothGatt.GATT_SUCCESS)
                cmd.callback.invoke()
            handler.post { sendNext() }
        }
    }

    /**-----------------------------------------
     *         Write Characteristic & Descriptor
     *-----------------------------------------*/

    /**
     * Reads the desired [characteristic] from the [device]
     * @param device Device
     * @param characteristic Characteristic
     * @return `Boolean`: `isRequested`
     */
    private fun readCharacteristic(device: Device?, characteristic: Characteristic): Boolean {
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device?.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            val gattCharacteristic = getCharacteristic(gatt, characteristic) ?: return false
            if (gatt.readCharacteristic(gattCharacteristic)) return true
        }
        return false
    }

    /**
     * WRITES *value* to the [device], [characteristic]
     * @param device Device
     * @param characteristic Characteristic
     * @return `Boolean`: `isWritten`
     */
    private fun writeCharacteristic(
        device: Device?,
        characteristic: Characteristic,
        bytes: ByteArray
    ): Boolean {
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device?.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            val gattCharacteristic = getCharacteristic(gatt, characteristic) ?: return false
            gattCharacteristic.value = bytes
            if (gatt.writeCharacteristic(gattCharacteristic)) return true
        }
        return false
    }

    /**
     * WRITES *value* to the [device], [descriptor]
     * @param device Device
     * @param descriptor BluetoothGattDescriptor
     * @return `Boolean`: `isDescriptor written`
     */
    private fun writeDescriptor(
        device: Device?,
        descriptor: BluetoothGattDescriptor,
        bytes: ByteArray
    ): Boolean {
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device?.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            descriptor.value = bytes
            if (gatt.writeDescriptor(descriptor)) return true
        }
        return false
    }

    /**
     * This method allows notification from a [characteristics] and enables
     * them by writing [bytes] to the descriptor of the characteristic.
     * @param device Device
     * @param characteristics Characteristic
     * @param bytes ByteArray
     * @return `Boolean`: notificationEnabled
     */
    private fun enableNotification(
        device: Device?,
        characteristics: Characteristic,
        bytes: ByteArray
    ): Boolean {
        // An empty array or the ENABLE value turns notifications on. Any other bytes turn them
        // off.
        val enable =
            bytes.contentEquals(BluetoothRequest.NOTIFY.ENABLE.value) || bytes.isEmpty()
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device?.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            val characteristic = getCharacteristic(gatt, characteristics) ?: return false
            characteristic.let { btgc ->
                val isSubscriptionSupported =
                    btgc.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0

                // setCharacteristicNotification only changes local delivery. The remote side
                // starts sending only after its CCC descriptor is written. That write is queued,
                // not done here, so it also waits its turn in the one-at-a-time queue.
                if (gatt.setCharacteristicNotification(btgc, enable) && isSubscriptionSupported) {
                    if (debugLogging) Timber.i("Subscribed to $characteristics - notifications supported: $isSubscriptionSupported")
                    val payload = if (enable)
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE

                    btgc.getDescriptor(CCC_DESCRIPTOR_UUID)?.let { descriptor ->
                        if (debugLogging) Timber.d(" - wrote ${payload.toHexString()} to descriptor ${descriptor.uuid}")
                        commandBuffer.add(
                            BluetoothRequest(
                                BluetoothRequest.TYPE.Descriptor,
                                device!!,
                                characteristics,
                                { },
                                payload,
                                descriptor
                            )
                        )
                        // Stops after the first gatt whose descriptor request was queued.
                        return true
                    }
                }
            }
        }

        Timber.e("Subscription to ${characteristics} notification failed.")
        return false
    }

    /**
     * This method allows indication from a [characteristics] and enables
     * them by writing [bytes] to the descriptor of the characteristic.
     * @param device Device
     * @param characteristics Characteristic
     * @param bytes ByteArray
     * @return `Boolean`: indicationEnabled
     */
    private fun enableIndication(
        device: Device?,
        characteristics: Characteristic,
        bytes: ByteArray
    ): Boolean {
        val enable =
            bytes.contentEquals(BluetoothRequest.NOTIFY.ENABLE.value) || bytes.isEmpty() // all ENABLE-values turn on indication
        val deviceGattInstances = connectedGatts.filterNotNull().filter { it.device == device?.bluetoothDevice }
        deviceGattInstances.forEach { gatt: BluetoothGatt ->
            val characteristic = getCharacteristic(gatt, characteristics) ?: return false
            characteristic.let { btgc ->
                val isSubscriptionSupported =
                    btgc.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0

                if (gatt.setCharacteristicNotification(btgc, enable) && isSubscriptionSupported) {
                    if (debugLogging) Timber.i("Subscribed to $characteristics - indications supported: $isSubscriptionSupported")
                    val payload = if (enable)
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE

                    btgc.getDescriptor(CCC_DESCRIPTOR_UUID)?.let { descriptor ->
                        if (debugLogging) Timber.d(" - wrote ${payload.toHexString()} to descriptor ${descriptor.uuid}")
                        commandBuffer.add(
                            BluetoothRequest(
                                BluetoothRequest.TYPE.Descriptor,
                                device!!,
                                characteristics,
                                { },
                                payload,
                                descriptor
                            )
                        )
                        return true
                    }
                }
            }
        }

        Timber.e("Subscription to ${characteristics} indications failed.")
        return false
    }


    /**
     * Sends the [BluetoothRequest]
     * @param request BluetoothRequest
     */
    fun request(request: BluetoothRequest) {
        // Both adding the request and starting the queue happen on the main looper, in the same
        // order as request is called.
        handler.post {
            commandBuffer.add(request)
            sendNext()
        }
    }

    /**
     * Called both from handler posts and directly from GATT callbacks.
     */
    @Synchronized
    private fun sendNext() {
        if (debugLogging) Timber.d("sendNext? - ${commandBuffer.size} in queue")
        if (commandBuffer.isNotEmpty()) {
            // Only the head of the queue is ever worked on. A head with hasBeenRun set is waiting
            // for its GATT callback, so sendNext does nothing until that callback removes it or
            // clears the flag. This keeps exactly one request in flight.
            if (!commandBuffer.peek()!!.hasBeenRun) {
                // Keep at least MIN_INTERVAL ms between commands
                val sinceLast = System.currentTimeMillis() - lastTime
                // Throttles sends to at most one per MIN_INTERVAL ms. With MIN_INTERVAL 12 and the
                // last send 5 ms ago, sendNext is re-posted to run in 7 ms instead of sending now.
                if (sinceLast < MIN_INTERVAL) {
                    handler.postDelayed(
                        { sendNext() },
                        MIN_INTERVAL - sinceLast
                    )
                    return
                }
                lastTime = System.currentTimeMillis()
                val command = commandBuffer.peek()!!

                // Retries start at 0, so with MAX_RETRIES 3 a request gets four attempts (retries
                // 0 to 3). After that it is dropped and reported to its device through
                // onCommandError.
                if (command.retries > MAX_RETRIES) {
                    val failedCommand = commandBuffer.poll()!!
                    Timber.e("${failedCommand.characteristic.name} ${failedCommand.characteristic.uuid} Failed - cancelling this request to ${command.device.bluetoothDevice.address}")
                    failedCommand.device.onCommandError(failedCommand)
                    sendNext()
                    return
                }

                // Set before the request is sent, since its callback may come back on the stack's
                // thread before the call returns. A call that fails clears it again.
                command.hasBeenRun = true
                when (command.type) {
                    BluetoothRequest.TYPE.Read -> {
                        if (debugLogging) Timber.d("${command.characteristic.name} ${command.characteristic.uuid} sendNext() - read-attempt-${command.retries} to ${command.device.bluetoothDevice.address}")
                        if (!readCharacteristic(command.device, command.characteristic))
                            command.hasBeenRun = false
                    }
                    BluetoothRequest.TYPE.Write -> {
                        if (debugLogging) Timber.d("${command.characteristic.name} ${command.characteristic.uuid} sendNext() - write-attempt-${command.retries} to ${command.device.bluetoothDevice.address}")
                        if (!writeCharacteristic(command.device, command.characteristic, command.data))
                            command.hasBeenRun = false
                    }
                    BluetoothRequest.TYPE.WriteNoResponse -> {
                        if (debugLogging) Timber.d("${command.characteristic.name} ${command.characteristic.uuid} sendNext() - write-attempt-${command.retries} to ${command.device.bluetoothDevice.address}")
                        command.hasBeenRun =
                            writeCharacteristic(command.device, command.characteristic, command.data)
                        // No write callback is awaited for this type. The request is dequeued and
                        // its callback runs as soon as the write has been handed over; a write the
                        // stack would not start is retried below.
                        if (command.hasBeenRun) {
                            commandBuffer.poll()!!.callback.invoke()
                            handler.post { sendNext() }
                        }
                    }
                    BluetoothRequest.TYPE.Descriptor ->
                        if (!writeDescriptor(command.device, command.descriptor!!, command.data))
                            command.hasBeenRun = false
                    BluetoothRequest.TYPE.Indication -> {
                        if (debugLogging) Timber.d("${command.characteristic.name} ${command.characteristic.uuid} sendNext() - indication-attempt-${command.retries} to ${command.device.bluetoothDevice.address}")
                        command.hasBeenRun =
                            enableIndication(command.device, command.characteristic, command.data)
                        // enableIndication and enableNotification only queue a Descriptor request
                        // at the tail. This request is done, and its callback runs, once that is
                        // queued; the actual CCC write happens later as its own queued command.
                        if (command.hasBeenRun) {
                            commandBuffer.poll().callback.invoke()
                            sendNext()
                            return
                        }
                    }
                    BluetoothRequest.TYPE.Notification -> {
                        if (debugLogging) Timber.d("${command.characteristic.name} ${command.characteristic.uuid} sendNext() - notification-attempt-${command.retries} to ${command.device.bluetoothDevice.address}")
                        command.hasBeenRun =
                            enableNotification(command.device, command.characteristic, command.data)
                        if (command.hasBeenRun) {
                            commandBuffer.poll().callback.invoke()
                            sendNext()
                            return
                        }
                    }
                }
                // A request the stack would not start goes to the tail with one more retry, so the
                // other queued requests get a turn first. lastTime was just set, so the recursive
                // call hits the MIN_INTERVAL check and reschedules instead of retrying at once.
                if (!command.hasBeenRun) {
                    if (debugLogging) Timber.w("Failed - retrying this in a bit")
                    val failedCommand = commandBuffer.poll()
                    failedCommand.retries += 1
                    commandBuffer.add(failedCommand)
                    sendNext()
                }
            }
        }
    }
}
