/*
 * Describes a hotspot by peer name and SSID, checks whether an event belongs to it, and finds
 * which interface entry carries that SSID.
 */
package app.carplay.discovery

internal data class BluetoothHotspot(val peer: String, val ssid: String) {
    /**
     * Requires handle equal to pid; command and reason are checked only when non-blank, each
     * against peer ignoring case.
     */
    fun matches(handle: Long, pid: Long, command: String?, reason: String?): Boolean =
        handle == pid &&
            (command.isNullOrBlank() || peer.equals(command, ignoreCase = true)) &&
            (reason.isNullOrBlank() || peer.equals(reason, ignoreCase = true))

    fun findAssociation(wifi: Map<String, String?>, command: String?): Association {
        val matches = wifi.filterValues { it == ssid }.keys
        return if (matches.isNotEmpty()) {
            // The first key in map iteration order whose value equals ssid is reported.
            Association(true, matches.firstOrNull())
        } else if (command == ssid) {
            // Only the first interface is considered, and only while it has no SSID yet.
            Association(
                true,
                wifi.entries.firstOrNull()?.takeIf { it.value == null }?.key,
            )
        } else {
            Association(false, null)
        }
    }
}
