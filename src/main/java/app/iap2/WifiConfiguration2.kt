/*
 * Describes a wireless access point with overridden hashCode and toString, while equals stays the
 * generated one over all four fields.
 */
package app.iap2

data class WifiConfiguration(
    val channel: Int,
    val securityType: Int,
    val ssid: String,
    val passphrase: String,
) {
    // hashCode and toString use the order ssid, passphrase, channel, securityType.
    override fun hashCode(): Int {
        // Folds all four fields in with multiplier 31, so configurations that compare equal get
        // equal hashes.
        var result = ssid.hashCode()
        result = result * 31 + passphrase.hashCode()
        result = result * 31 + channel.hashCode()
        result = result * 31 + securityType.hashCode()
        return result
    }

    override fun toString(): String =
        "WifiConfiguration(ssid=$ssid, passphrase=$passphrase, channel=$channel, securityType=$securityType)"
}
