package dk.taltaren.blue

import android.bluetooth.BluetoothGatt

/**
 * Clears the stack's cache of the remote device's services through the framework's hidden
 * refresh(), called by reflection.
 * @return `true` when the stack accepted the refresh
 */
fun BluetoothGatt.refresh(): Boolean {
    return javaClass.getMethod("refresh").invoke(this) as Boolean
}
