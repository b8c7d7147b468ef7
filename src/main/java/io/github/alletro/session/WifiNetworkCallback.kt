/*
 * A network callback tied to one Network. It logs that network's capability and link changes and,
 * on loss, launches NetworkLossHandler in SessionManager.scope. Events are ignored unless they
 * concern that network and this instance is still SessionManager.activeCallback, so callbacks from
 * earlier sessions stay silent.
 */
package io.github.alletro.session

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.launch

/**
 * 监控连接已知车机时绑定的 Wi-Fi Network，记录其能力与链路变化。
 * Network 丢失后只结束这一轮连接，不切到其他网络。
 */
internal class WifiNetworkCallback(
    private val network: Network
) : ConnectivityManager.NetworkCallback() {
    /**
     * These hold the last logged summaries. A log line is written only when the new summary
     * differs, so repeated identical callbacks add nothing.
     */
    private var lastCapsSummary: String? = null
    private var lastLinkSummary: String? = null

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (network != this.network || SessionManager.activeCallback !== this) return
        // Three flags in one string, for example "wifi=true validated=false internet=true".
        val summary = "wifi=${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)} " +
            "validated=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} " +
            "internet=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}"
        if (summary != lastCapsSummary) {
            lastCapsSummary = summary
            SessionManager.log("NET-WATCH: network=#$network $summary")
        }
    }

    override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
        if (network != this.network || SessionManager.activeCallback !== this) return
        // The interface, addresses and routes are compared together, so a change in any one of
        // them produces a new log line.
        val summary = "if=${properties.interfaceName} addresses=${properties.linkAddresses} " +
            "routes=${properties.routes}"
        if (summary != lastLinkSummary) {
            lastLinkSummary = summary
            SessionManager.log("NET-WATCH: network=#$network $summary")
        }
    }

    override fun onLost(network: Network) {
        if (network != this.network || SessionManager.activeCallback !== this) return
        SessionManager.log("NET-WATCH: network=#$network lost；终止本轮网络，不切到其他网络")
        // onLost is a plain callback, so the suspending teardown is launched as a coroutine. The
        // handler checks activeCallback again under the session mutex before acting.
        SessionManager.scope.launch {
            NetworkLossHandler(this@WifiNetworkCallback, network, this@WifiNetworkCallback.network).run()
        }
    }
}
