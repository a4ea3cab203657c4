/*
 * Receives scan events: each found device, the end of the scan, and numeric error codes.
 */
package dk.taltaren.blue.scan

import dk.taltaren.blue.Device

interface ScanCallback {
    fun onDeviceFound(device: Device)
    fun onScanFinished()
    fun onError(code: Int)
}
