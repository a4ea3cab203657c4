package dk.taltaren.blue

class ByteUtils {
    /**
     * Two hex digits a byte, separated by spaces, such as "0a ff"; an empty string for null.
     */
    fun toHexString(bytes: ByteArray?): String {
        return bytes?.joinToString(" ") { String.format("%02x", it) } ?: ""
    }
}

fun ByteArray.toHexString(): String = ByteUtils().toHexString(this)
