package dk.taltaren.blue.services

import java.util.UUID

/**
 * A service contains characteristics
 */
data class Service(val uuid: UUID)
