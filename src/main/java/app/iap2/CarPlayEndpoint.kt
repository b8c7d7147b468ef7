/*
 * Holds the network and identity details of an endpoint and tells whether it corresponds to a
 * given Bluetooth hotspot.
 */
package app.iap2

import app.carplay.discovery.BluetoothHotspot

internal data class CarPlayEndpoint(
    val ssid: String?,
    val passphrase: String?,
    val airPlayPort: Int,
    val deviceIdentifier: String?,
    val publicKeyHex: String?,
    val sourceVersion: String?,
    val ipAddresses: List<String>,
    val gateway: String?,
    val fromInvite: Boolean = false,
    val proactive: Boolean = false,
    val bluetoothHotspot: BluetoothHotspot? = null,
) {
fun matchesHotspot(hotspot: BluetoothHotspot?): Boolean {
        // Matches only endpoints that came from neither an invite nor proactively, where the
        // hotspot equals the stored one and its ssid equals this ssid; a null hotspot never
        // matches.
        if (!fromInvite && !proactive &&
            hotspot != null &&
            bluetoothHotspot == hotspot &&
            hotspot.ssid == ssid
        ) {
            return true
        }
        return false
    }
}
