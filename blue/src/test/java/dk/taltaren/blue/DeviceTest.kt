/*
 * Checks Device on its own: its connect listeners, its equality with the BluetoothDevice it wraps,
 * and Java serialization. It also checks the error-message tables for scanning and for service
 * discovery.
 */
package dk.taltaren.blue

import dk.taltaren.blue.example.BluetoothHost
import dk.taltaren.blue.scan.ScanFailErrorCodes

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalUnsignedTypes::class)
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun connectListenersAndEquality() {
        val bluetoothDevice = BluetoothHost().device("AA:BB:CC:DD:EE:02", "Peripheral")
        val device = Device(bluetoothDevice)
        val connected = mutableListOf<Boolean>()
        val listener: (Boolean) -> Unit = { connected += it }
        // The state is set first because onConnect calls a new listener at once with the current
        // state, which gives [true].
        device.isConnected = true
        device.onConnect(listener)
        assertEquals(listOf(true), connected)
        // Once removed, the listener misses the change to false, so the list stays [true].
        device.removeConnect(listener)
        device.isConnected = false
        assertEquals(listOf(true), connected)
        // A Device is expected to equal the BluetoothDevice it wraps.
        assertTrue(device.equals(bluetoothDevice))
    }

    @Test
    fun serializedDeviceComesBackForTheSameBluetoothDevice() {
        val device = Device(BluetoothHost().device("AA:BB:CC:DD:EE:02", "Peripheral"))
        // Round-trips the device through an object stream; the copy must compare equal to the
        // original.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(device) }.toByteArray()
        assertEquals(device, ObjectInputStream(bytes.inputStream()).readObject())
    }

    @Test
    fun errorMessagesGiveTheReasonForAKnownCodeAndUnknownForAnother() {
        assertEquals("Scanning failed. Error (2) - Application registration failed", ScanFailErrorCodes().getErrorMsg(2))
        // A code with no entry falls back to the Unknown reason.
        assertEquals("Scanning failed. Error (9) - Unknown", ScanFailErrorCodes().getErrorMsg(9))
        assertEquals("Service discovery failed. Error (133) - GATT error", ServicesDiscoveredErrorCodes().getErrorMessage(133))
        assertEquals("Service discovery failed. Error (1) - Unknown", ServicesDiscoveredErrorCodes().getErrorMessage(1))
    }
}
