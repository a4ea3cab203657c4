package dk.taltaren.blue

import android.bluetooth.BluetoothGatt

/**
 * Status codes that the Android GATT stack gives with a disconnect in onConnectionStateChange.
 */
object BluetoothHelper {
    const val GATT_SUCCESS = BluetoothGatt.GATT_SUCCESS
    const val GATT_OUT_OF_RANGE = 8
    const val GATT_DISCONNECT_BY_DEVICE = 19
    const val GATT_ISSUE_WITH_BOND = 22
    const val CONNECTION_FAILED_TO_BE_ESTABLISHED = 62
    const val GATT_ERROR = 133
}
