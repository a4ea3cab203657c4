package dk.taltaren.blue.services

import java.util.UUID

/**
 * A characteristic, contained by a service
 */
data class Characteristic(
    val name: String,
    /**
     * The UUID of the parent service
     */
    val serviceUuid: UUID,
    val uuid: UUID
)
