/*
 * Turns the status of a failed service discovery into a readable message.
 */
package dk.taltaren.blue

import android.bluetooth.BluetoothGatt

class ServicesDiscoveredErrorCodes {
    /**
     * The reason for a GATT status that a failed service discovery reports; any other value reads
     * as Unknown.
     */
    fun getErrorMessage(status: Int): String {
        // Every branch yields the same prefix with the status in brackets, then a reason. For
        // example, 133 reads "Service discovery failed. Error (133) - GATT error".
        return when (status) {
            BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "Service discovery failed. Error ($status) - Insufficient authentication"
            BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "Service discovery failed. Error ($status) - Insufficient encryption"
            129 -> "Service discovery failed. Error ($status) - Internal error"
            BluetoothHelper.GATT_ERROR -> "Service discovery failed. Error ($status) - GATT error"
            BluetoothGatt.GATT_CONNECTION_CONGESTED -> "Service discovery failed. Error ($status) - Connection congested"
            BluetoothGatt.GATT_FAILURE -> "Service discovery failed. Error ($status) - GATT failure"
            else -> "Service discovery failed. Error ($status) - Unknown"
        }
    }
}
