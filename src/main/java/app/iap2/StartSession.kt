/*
 * Groups the values needed to start a session, including AirPlay port, keys, addresses and
 * optional wireless access point.
 */
package app.iap2

data class StartSession(
    val airPlayPort: Int,
    val deviceIdentifier: String?,
    val publicKeyHex: String?,
    val sourceVersion: String?,
    val ipAddresses: MutableList<String>,
    val wirelessAp: WifiConfiguration?,
    val sdkVersion: String?,
    val mutualAuth: Boolean?,
)
