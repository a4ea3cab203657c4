/*
 * Runs a Bluetooth LE scan that stops itself after ten seconds and reports devices to a
 * ScanCallback. startScan stores the callback, registers a receiver for adapter state changes,
 * clears the per-scan device list, starts the scanner with the current filters and then reports
 * every bonded device. onScanResult skips devices already in either list, so a bonded device found
 * by the scan is not reported twice. When the adapter broadcasts that it turned on, the receiver
 * starts a new scan with the stored callback. finishScanning unregisters the receiver, stops the
 * scan and empties both lists.
 */
package dk.taltaren.blue.scan

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.SparseArray

import dk.taltaren.blue.Device

import java.util.LinkedList
import java.util.Locale

import timber.log.Timber

@ExperimentalUnsignedTypes
class ScanManager(val context: Context) : android.bluetooth.le.ScanCallback() {
    @Suppress("unused")
    var enableLogging = true

    @Suppress("unused")
    var enableDetailLogging = false

    @Suppress("MemberVisibilityCanBePrivate")
    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    @Suppress("MemberVisibilityCanBePrivate")
    @SuppressLint("InlinedApi")
    private val scanSettings: ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    private val mutableScanFilters = mutableListOf<ScanFilter>()

    /**
     * Set only by startScan; scan results, scan failures and the adapter receiver all read it, so
     * startScan must run before any of them arrive.
     */
    private lateinit var callback: ScanCallback
    /**
     * Devices first seen by the scanner; cleared by each startScan, so they are reported again in
     * a new scan.
     */
    private val unknownDevices = LinkedList<BluetoothDevice>()
    /**
     * Bonded devices; startScan only adds to this list and finishScanning empties it, so a device
     * stays here after it is unbonded.
     */
    private val knownDevices = LinkedList<BluetoothDevice>()

    /**
     * The no-argument Handler uses the looper of the thread that builds the manager, so the
     * timeout runs on that thread.
     */
    private val timeoutHandler = Handler()
    /**
     * Lets stopScanning do nothing when no scan is running.
     */
    private var isScanning = false

    /**
     * A read-only view of the same list, so it shows later adds and removes.
     */
    val scanFilters: List<ScanFilter> = mutableScanFilters


    /**
     * Adds a filter to the list of scan filters to use. This filter will be used on all subsequent
     * scans until [removeScanFilter] is called. If the scan is already running the filter will
     * not be applied until the scan has restarted.
     */
    fun addScanFilter(filter: ScanFilter) {
        mutableScanFilters.add(filter)
    }

    /**
     * Removes a filter from the list of scan filters to use. If the scan is already running, the
     * filter will not be removed until the scan has restarted.
     */
    fun removeScanFilter(filter: ScanFilter) {
        mutableScanFilters.remove(filter)
    }

    /**
     * Replaces all scan filters with a device name filter and/or a device address filter.
     */
    @Deprecated(
        "Deprecated in favor of addScanFilter(...)/removeScanFilter(...).",
        ReplaceWith("addScanFilter", "android.bluetooth.le.ScanFilter")
    )
    /**
     * The MAC is upper-cased with the root locale before its filter is built; with both arguments
     * null, the filter list is left empty.
     */
    fun setFilters(fullName: String? = null, mac: String? = null) {
        val filters = mutableListOf<ScanFilter>()
        fullName?.let {
            val scanFilter = ScanFilter.Builder().setDeviceName(it).build()
            filters.add(scanFilter)
        }
        mac?.let {
            val scanFilter = ScanFilter.Builder().setDeviceAddress(it.toUpperCase(Locale.ROOT)).build()
            filters.add(scanFilter)
        }
        mutableScanFilters.clear()
        mutableScanFilters.addAll(filters)
    }

    fun startScan(callback: ScanCallback) {
        this.callback = callback
        context.registerReceiver(
            adapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        // Ten seconds, in milliseconds, as postDelayed expects.
        val timeout = 10000L
        unknownDevices.clear()
        // With no LE scanner, the start is skipped, but the flag and timeout below still run, so
        // onScanFinished still arrives.
        bluetoothAdapter.bluetoothLeScanner?.startScan(mutableScanFilters, scanSettings, this)
        isScanning = true
        // Drops any timeout left from an earlier call, so only this scan's timeout fires.
        timeoutHandler.removeCallbacksAndMessages(null)
        // The count in the log covers only scanned devices, not bonded ones; the lambda uses this
        // call's callback parameter.
        timeoutHandler.postDelayed({
            stopScanning()
            if (enableLogging) {
                Timber.v("Scan done, found ${unknownDevices.size} devices")
            }
            callback.onScanFinished()
        }, timeout)

        // Bonded devices are reported on every call, right after the scan starts.
        getPairedDevices()
        knownDevices.forEach {
            callback.onDeviceFound(Device(it))
        }
    }

    /**
     * Also cancels the pending timeout, so onScanFinished is not sent after a manual stop.
     */
    fun stopScanning() {
        if (isScanning) {
            timeoutHandler.removeCallbacksAndMessages(null)
            bluetoothAdapter.bluetoothLeScanner?.stopScan(this)
            isScanning = false
        }
    }

    fun finishScanning() {
        try {
            context.unregisterReceiver(adapterReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver not registered, continue and make sure
            // the scan is stopped
        }
        stopScanning()
        unknownDevices.clear()
        knownDevices.clear()
    }

    @Suppress("unused")
    fun restartAdapter() {
        // Only disables the adapter. If it is later turned on while the receiver is registered,
        // the receiver starts a new scan.
        if (enableLogging) Timber.w("Attempting restart of BT adapter")
        stopScanning()
        bluetoothAdapter.disable()
    }

    /**
     * Adds each bonded device not yet listed; none are removed here.
     */
    private fun getPairedDevices() {
        bluetoothAdapter.bondedDevices.forEach {
            if (!knownDevices.contains(it)) {
                knownDevices.add(it)
                if (enableLogging) Timber.i("Loaded bonded device:  ${it.address} ${it.name}")
            }
        }
    }

    /**
     * Builds a log line for the result and reports its device only if it is new to this scan and
     * not bonded.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)

        if (result == null) {
            return
        }

        var deviceInfo = ""
        if (result.device == null) {
            if (enableLogging) Timber.e("Invalid device: $deviceInfo")
            return
        }
        // For example, a device with no name gives "NoName - " followed by its address.
        deviceInfo += "${result.device?.name ?: "NoName"} - ${result.device?.address}"

        // The details are only logged: a result without a scan record or manufacturer data ends
        // them early, and the device is still reported below.
        if (enableDetailLogging) run details@{
            deviceInfo += "\n\tClass: ${result.device?.bluetoothClass}"
            deviceInfo += "\n\tType: ${result.device?.type}"

            val record: ScanRecord? = result.scanRecord
            if (record == null) {
                Timber.e("Invalid scanrecord: $deviceInfo")
                return@details
            }


            deviceInfo += "\n\tBytes:"
            record.bytes?.forEach {
                // Each byte is written as hex, so 10 gives 0xa.
                deviceInfo += " ${String.format("0x%x", it)}"
            }

            val manufData: SparseArray<ByteArray>? = record.manufacturerSpecificData
            if (manufData == null) {
                Timber.w("Invalid manufacturer data: $deviceInfo")
                return@details
            }
            // Walks the SparseArray by index; each key is a manufacturer id and maps to that
            // manufacturer's bytes.
            for (x in 0 until manufData.size()) {
                val key: Int = manufData.keyAt(x)
                val data: ByteArray? = manufData.get(key)
                deviceInfo += "\n\tManufacturer data: $key:"
                data?.forEach {
                    deviceInfo += " ${String.format("0x%x", it)}"
                }
            }

            if (record.serviceUuids == null || record.serviceUuids.isEmpty()) {
                deviceInfo += "\n\tNo Services published"
            } else {
                deviceInfo += "\n\tServices:"
                for (uuid in record.serviceUuids) {
                    val data: ByteArray? = record.getServiceData(uuid)
                    if (data == null || data.isEmpty()) {
                        deviceInfo += "\n\t\tService: ${uuid.uuid} - No data!"
                        continue
                    }
                    deviceInfo += "\n\t\tService: ${uuid.uuid} - Data: "
                    data.forEach {
                        // Service data bytes are written as signed decimals with no separator,
                        // unlike the hex lists above.
                        deviceInfo += "$it"
                    }
                }
            }
        }

        // BluetoothDevice equality compares addresses, so repeated advertisements from one device
        // are logged and dropped.
        if (unknownDevices.contains(result.device) || knownDevices.contains(result.device)) {
            if (enableLogging) Timber.d("Already found: $deviceInfo")
            return
        }
        unknownDevices.add(result.device)
        if (enableLogging) Timber.d("New discovery: $deviceInfo")
        callback.onDeviceFound(Device(result.device))
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        if (enableLogging) {
            Timber.e("ScanFailed: ${ScanFailErrorCodes().getErrorMsg(errorCode)}")
        }
        // Only a registration failure resets the scan state here; after other codes, isScanning
        // stays true and the timeout still ends the scan. The callback receives every code.
        if (android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED == errorCode) {
            stopScanning()
        }
        callback.onError(errorCode)
    }

    /**
     * Registered by startScan, so adapter state changes reach it only between startScan and
     * finishScanning.
     */
    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (enableLogging) {
                Timber.w("Received broadcast: ${intent?.action} ${intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)}")
            }
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> when (intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
                )) {
                    // Only STATE_ON, with the adapter reporting enabled, restarts the scan, using
                    // the callback stored by the last startScan; other states are only logged.
                    BluetoothAdapter.STATE_ON -> {
                        if (bluetoothAdapter.isEnabled) {
                            startScan(callback)
                        }
                    }
                }
            }
        }
    }
}
