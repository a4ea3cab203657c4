package dk.taltaren.blue

class ServicesDiscoveredErrorCodes {
    /**
     * The reason for a GATT status that a failed service discovery reports; any other value reads
     * as Unknown.
     */
    fun getErrorMessage(status: Int): String {
        return when (status) {
            5 -> "Service discovery failed. Error ($status) - Insufficient authentication"
            15 -> "Service discovery failed. Error ($status) - Insufficient encryption"
            129 -> "Service discovery failed. Error ($status) - Internal error"
            133 -> "Service discovery failed. Error ($status) - GATT error"
            143 -> "Service discovery failed. Error ($status) - Connection congested"
            257 -> "Service discovery failed. Error ($status) - GATT failure"
            else -> "Service discovery failed. Error ($status) - Unknown"
        }
    }
}
