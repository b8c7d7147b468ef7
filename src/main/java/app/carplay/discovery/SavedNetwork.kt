/*
 * ConnectAttempt rejects entries with a negative id or a blank SSID.
 */
package app.carplay.discovery

data class SavedNetwork(
    val id: Int,
    val ssid: String,
    val autojoin: Boolean
)
