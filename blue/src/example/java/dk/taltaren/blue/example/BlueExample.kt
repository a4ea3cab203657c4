/*
 * Walks the library through one session against the simulated peripheral. A bonded device and an
 * advertised one are scanned, and the advertised one is connected. A Read, a Write and a
 * Notification request run, a notification arrives, the RSSI is read, and the link is torn down.
 * BluetoothHost.accept must follow connect, because it answers the newest connectGatt. Each
 * request is followed by idle(), because the host posts read and write callbacks to the main
 * looper rather than calling them at once.
 */
package dk.taltaren.blue.example

import dk.taltaren.blue.Device
import dk.taltaren.blue.connection.BluetoothRequest
import dk.taltaren.blue.connection.ConnectionManager
import dk.taltaren.blue.scan.ScanCallback
import dk.taltaren.blue.scan.ScanManager
import dk.taltaren.blue.toHexString

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Scans, connects and runs a Read, a Write and a Notification request against the peripheral that
 * [BluetoothHost] plays, printing each step. Run with `mvn -f blue/pom.xml test -Dtest=BlueExample`.
 */
@OptIn(ExperimentalUnsignedTypes::class)
@RunWith(RobolectricTestRunner::class)
class BlueExample {
    @Test
    fun run() {
        val host = BluetoothHost()
        val bonded = host.device("AA:BB:CC:DD:EE:01", "Bonded sensor")
        val peripheral = host.device("AA:BB:CC:DD:EE:02", "Heart rate")
        host.bond(bonded)

        val found = mutableListOf<Device>()
        val scanManager = ScanManager(host.context)
        scanManager.startScan(object : ScanCallback {
            override fun onDeviceFound(device: Device) {
                println("Scan: found ${device.name} (${device.bluetoothDevice.address})")
                found += device
            }

            override fun onScanFinished() = println("Scan: finished, ${found.size} devices")

            override fun onError(code: Int) = println("Scan: error $code")
        })
        host.advertise(peripheral)
        // The device is advertised twice on purpose: the scan reports a device only once, so found
        // holds it a single time.
        host.advertise(peripheral)
        // Ten seconds of looper time let the scan reach its timeout, so onScanFinished prints
        // before the connect starts.
        host.idle(10)

        val connectionManager = ConnectionManager(host.context).apply { MIN_INTERVAL = 0 }
        // first throws if the advertised device was never reported by the scan.
        val device = found.first { it.bluetoothDevice == peripheral }
        device.onConnect { println("Device: connected = $it") }
        // A null response is printed as a services change rather than as bytes.
        device.onResponse { println("Device: response ${it?.toHexString() ?: "(services changed)"}") }
        connectionManager.connect(device)
        val gatt = host.accept(peripheral)
        println("Device: services\n${device.serviceString.trim()}")

        connectionManager.request(BluetoothRequest(BluetoothRequest.TYPE.Read, device, host.characteristic, {
            println("Read: done")
        }))
        host.idle()
        connectionManager.request(BluetoothRequest(BluetoothRequest.TYPE.Write, device, host.characteristic, {
            println("Write: done, peripheral got ${shadowOf(gatt).latestWrittenBytes.toHexString()}")
        }, byteArrayOf(1, 2, 3)))
        host.idle()
        connectionManager.request(BluetoothRequest(BluetoothRequest.TYPE.Notification, device, host.characteristic, {
            println("Notification: subscribed")
        }))
        host.idle()
        // After a Notification request, the last bytes the peripheral received are the enable
        // value written to the CCC descriptor.
        println("Notification: CCC descriptor holds ${shadowOf(gatt).latestWrittenBytes.toHexString()}")
        host.notify(gatt, byteArrayOf(0x07, 0x3c))

        // The RSSI is set before readRssi, whose callback prints it without any idling.
        shadowOf(gatt).setRssi(-55)
        connectionManager.readRssi(peripheral) { println("RSSI: $it dBm") }

        connectionManager.disconnect(device)
        host.idle()
        println("Disconnect: isConnected = ${device.isConnected}")
        connectionManager.close()
        scanManager.finishScanning()
        println("Closed")
    }
}
