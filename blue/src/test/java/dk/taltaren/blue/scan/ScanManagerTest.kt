package dk.taltaren.blue.scan

import dk.taltaren.blue.Device
import dk.taltaren.blue.example.BluetoothHost

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test
    fun scanReportsBondedAtOnceAdvertisedOnceAndFinishesAfterTimeout() {
        host.bond(host.device("AA:BB:CC:DD:EE:01", "Bonded"))
        val advertised = host.device("AA:BB:CC:DD:EE:02", "Advertised")

        scanManager.startScan(callback)
        assertEquals(listOf("found AA:BB:CC:DD:EE:01"), events)
        host.advertise(advertised)
        host.advertise(advertised)
        host.idle(9)
        assertEquals(listOf("found AA:BB:CC:DD:EE:01", "found AA:BB:CC:DD:EE:02"), events)
        host.idle(1)
        assertEquals("finished", events.last())
    }
}
