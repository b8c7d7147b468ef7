/*
 * Joins a named Wi-Fi hotspot as a local-only network. It builds a WifiNetworkSpecifier,
 * optionally pinned to a hinted BSSID and channel, and wraps it in a Wi-Fi request without the
 * internet capability for WifiJoiner. The result is Joined with the network when its capabilities
 * pass the check. Otherwise the result is JoinPending, either when the joiner returns no network
 * or when the capabilities are not yet usable; in the latter case the request is withdrawn and
 * lastError set.
 */
package app.carplay.discovery

import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log

internal class NetworkJoinAction(
    private val joiner: WifiJoiner,
    private val ssid: String,
    private val ap: WifiApHint?,
    private val callback: suspend () -> Network?,
    private val passphrase: String,
) {
    suspend fun run(): Any {
        val specifier =
            WifiNetworkSpecifier
                .Builder()
                .setSsid(ssid)
                .apply {
                    ap?.let {
                        // MacAddress.fromString throws on a malformed bssid in the hint.
                        setBssid(MacAddress.fromString(it.bssid))
                        // Channel pinning needs API 34 and a hint at most 30 s old; for example
                        // 5180 MHz lies inside 2400..7125 and is pinned, while 58320 is not.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                            it.ageSeconds <= 30.0 &&
                            it.frequency in 2_400..7_125
                        ) {
                            setPreferredChannelsFrequenciesMhz(intArrayOf(it.frequency))
                        }
                        Log.i(
                            "WifiJoiner",
                            "local-only exact AP from invitation + scan scan_age_s=${it.ageSeconds}",
                        )
                    }
                    // An empty passphrase leaves the specifier without a WPA2 key.
                    if (passphrase.isNotEmpty()) setWpa2Passphrase(passphrase)
                }.build()
        val request =
            NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
        // A null from the joiner returns JoinPending at once, with no withdraw and no error text
        // set here.
        val network =
            joiner.acquireNetworkWithSpecifier(
                request = request,
                specifier = specifier,
                targetSsid = ssid,
                apHint = ap,
                timeoutMs = 60_000,
                throttle = callback,
            ) ?: return JoinPending
        val capabilities = joiner.connectivityManager.getNetworkCapabilities(network)
        // Being tracked lets an unvalidated network that still claims internet pass the check
        // below.
        val tracked = joiner.isTrackedNetwork(network)
        // An unvalidated network that still claims internet is not treated as the local-only hotspot yet.
        if (capabilities == null ||
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            (
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    !tracked
            )
        ) {
            // The request is withdrawn before returning pending.
            joiner.withdrawRequest(joiner.networkSlot.pendingCallback)
            joiner.lastError = "系统网络属性尚未就绪，保留已建立的车机热点连接"
            return JoinPending
        }
        Log.i(
            "WifiJoiner",
            "LOCAL-ONLY network=$network internet=${
                capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            } validated=${
                capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
            } uidDefault=${joiner.connectivityManager.activeNetwork}",
        )
        // Only a Wi-Fi network with capabilities that passed the check above reaches here.
        return Joined(network)
    }
}
