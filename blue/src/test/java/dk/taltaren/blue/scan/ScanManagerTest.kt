/*
 * Checks ScanManager against the scanner shadow behind BluetoothHost's adapter. It covers which
 * devices are reported and when, how filters reach a scan, how failures are handled, and how a
 * scan comes back after the adapter restarts. Events are recorded as strings, in the order the
 * callback sees them.
 */
package dk.taltaren.blue.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.content.Intent

import dk.taltaren.blue.Device
import dk.taltaren.blue.example.BluetoothHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalUnsignedTypes::class)
@RunWith(RobolectricTestRunner::class)
class ScanManagerTest {
    private val host = BluetoothHost()
    private val scanManager = ScanManager(host.context)
    private val events = mutableListOf<String>()
    private val callback = object : ScanCallback {
        override fun onDeviceFound(device: Device) {
            events += "found ${device.bluetoothDevice.address}"
        }

        override fun onScanFinished() {
            events += "finished"
        }

        override fun onError(code: Int) {
            events += "error $code"
        }
    }

    /**
     * This is a getter, so each use reads the scanner shadow afresh.
     */
    private val scanner get() = shadowOf(host.adapter.bluetoothLeScanner)

    private fun filtersOfNextScan(): List<ScanFilter> {
        scanManager.startScan(callback)
        // Filters are read off the newest active scan, because set filters only take effect when a
        // scan starts.
        return scanner.activeScans.last().scanFilters()
    }

    @Test
    fun scanReportsBondedAtOnceAdvertisedOnceAndFinishesAfterTimeout() {
        host.bond(host.device("AA:BB:CC:DD:EE:01", "Bonded"))
        val advertised = host.device("AA:BB:CC:DD:EE:02", "Advertised")

        scanManager.startScan(callback)
        // The bonded device is reported as soon as the scan starts, before any advertisement.
        assertEquals(listOf("found AA:BB:CC:DD:EE:01"), events)
        host.advertise(advertised)
        host.advertise(advertised)
        host.idle(9)
        // Two advertisements of one device give one report, and nine seconds are not yet enough to
        // finish the scan.
        assertEquals(listOf("found AA:BB:CC:DD:EE:01", "found AA:BB:CC:DD:EE:02"), events)
        host.idle(1)
        // The tenth second ends the scan.
        assertEquals("finished", events.last())
    }

    @Suppress("DEPRECATION")
    @Test
    fun filtersReachTheScannerOnTheNextStart() {
        val filter = ScanFilter.Builder().setDeviceName("Sensor").build()
        scanManager.addScanFilter(filter)
        assertEquals(listOf(filter), filtersOfNextScan())
        scanManager.removeScanFilter(filter)
        assertEquals(emptyList<ScanFilter>(), filtersOfNextScan())

        scanManager.setFilters("Sensor", "aa:bb:cc:dd:ee:ff")
        val filters = filtersOfNextScan()
        assertEquals("Sensor", filters[0].deviceName)
        // setFilters makes a name filter and then an address filter, and the address comes back in
        // upper case.
        assertEquals("AA:BB:CC:DD:EE:FF", filters[1].deviceAddress)
        // Called with no arguments, setFilters clears the filters.
        scanManager.setFilters()
        assertEquals(emptyList<ScanFilter>(), filtersOfNextScan())
    }

    @Test
    fun failuresReachOnErrorAndOnlyRegistrationFailureStopsTheScan() {
        scanManager.startScan(callback)
        scanManager.onScanFailed(1)
        assertEquals(listOf("error 1"), events)
        // Failure 1 is reported, but the scan keeps running.
        assertEquals(1, scanner.activeScans.size)
        scanManager.stopScanning()
        host.idle(10)
        // After stopScanning, even the ten-second timeout adds no finished event.
        assertEquals(listOf("error 1"), events)

        scanManager.startScan(callback)
        scanManager.onScanFailed(2)
        assertEquals("error 2", events.last())
        // Failure 2, application registration failure, ends the scan as well as being reported.
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun adapterRestartRestartsTheScanWithTheLastCallback() {
        host.bond(host.device("AA:BB:CC:DD:EE:01", "Bonded"))
        scanManager.startScan(callback)
        scanManager.restartAdapter()
        // restartAdapter switches the adapter off; the test switches it back on and sends the
        // STATE_ON broadcast itself.
        assertFalse(host.adapter.isEnabled)

        shadowOf(host.adapter).setEnabled(true)
        host.context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
        )
        host.idle()
        // The bonded device is reported twice, once per start, which shows the scan restarted with
        // the same callback.
        assertEquals(listOf("found AA:BB:CC:DD:EE:01", "found AA:BB:CC:DD:EE:01"), events)
        scanManager.finishScanning()
        // A second finishScanning must not throw.
        scanManager.finishScanning()
    }
}
