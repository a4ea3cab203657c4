/*
 * Turns the integer code from a failed BLE scan into a readable log message that keeps the code
 * and adds a short reason.
 */
package dk.taltaren.blue.scan

import android.bluetooth.le.ScanCallback.SCAN_FAILED_ALREADY_STARTED
import android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
import android.bluetooth.le.ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED
import android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR

class ScanFailErrorCodes {
    /**
     * Only codes 1 to 4 get a reason; any other value, including 0 or a negative, reads as
     * Unknown.
     */
    fun getErrorMsg(code: Int): String {
        // Each branch matches a platform ScanCallback constant rather than a literal number, and
        // the code is echoed in every message, so even unknown values stay traceable in logs.
        return when (code) {
            SCAN_FAILED_ALREADY_STARTED -> "Scanning failed. Error ($code) - Scan already started"
            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "Scanning failed. Error ($code) - Application registration failed"
            SCAN_FAILED_INTERNAL_ERROR -> "Scanning failed. Error ($code) - Internal error"
            SCAN_FAILED_FEATURE_UNSUPPORTED -> "Scanning failed. Error ($code) - Feature unsupported"
            else -> "Scanning failed. Error ($code) - Unknown"
        }
    }
}
