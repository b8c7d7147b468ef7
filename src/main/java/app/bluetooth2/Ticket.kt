/*
 * Identifies one pairing attempt by its id and the device address it targets.
 */
package app.bluetooth2

internal data class Ticket(val id: Long, val address: String)
