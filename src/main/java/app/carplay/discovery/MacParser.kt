/*
 * Extracts a unicast BSSID from a WifiInfo dump line when its SSID is in the allowed set, and
 * otherwise returns null.
 */
package app.carplay.discovery

internal class MacParser(
    private val stripRegex: Regex,
    private val ssidRegex: Regex,
    private val allowedSsids: Set<String>,
    private val bssidRegex: Regex,
) : (String) -> String? {
    override fun invoke(line: String): String? {
        val clean = line.substringAfter("WifiInfo: ").replace(stripRegex, "")
        // Only the first match counts, and its group 1 is taken as the SSID.
        val ssid = ssidRegex.findAll(clean).toList().firstOrNull()?.groupValues?.get(1)
        // A line with no SSID match gives null, which the set never contains, so it is rejected.
        if (ssid !in allowedSsids) return null
        val bssid = bssidRegex.findAll(clean).toList().firstOrNull()?.groupValues?.get(1)?.let(NetworkUtils::normalizeBssid)
            ?: return null
        // Only BSSIDs whose first octet has the group (multicast) bit cleared are accepted.
        return if (
            bssid.substringBefore(':')
                .toInt(16) and 1 ==
            0
        ) {
            // For example, first octet 02 gives 2 and 1 = 0 and is accepted, while 03 gives 1 and
            // is rejected.
            bssid
        } else {
            null
        }
    }
}
