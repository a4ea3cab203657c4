package dk.taltaren.blue.scan

class ScanFailErrorCodes {
    /**
     * Only codes 1 to 4 get a reason; any other value, including 0 or a negative, reads as
     * Unknown.
     */
    fun getErrorMsg(code: Int): String {
        return when (code) {
            1 -> "Scanning failed. Error ($code) - Scan already started"
            2 -> "Scanning failed. Error ($code) - Application registration failed"
            3 -> "Scanning failed. Error ($code) - Internal error"
            4 -> "Scanning failed. Error ($code) - Feature unsupported"
            else -> "Scanning failed. Error ($code) - Unknown"
        }
    }
}
