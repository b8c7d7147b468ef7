/*
 * Funnels new networks, link-property changes and capability changes into
 * SessionManager.onNetworkChanged without passing along which network changed or how.
 */
package io.github.alletro.session

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = SessionManager.onNetworkChanged()
    override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) =
        SessionManager.onNetworkChanged()

    override fun onCapabilitiesChanged(
        network: Network,
        caps: NetworkCapabilities
    ) = SessionManager.onNetworkChanged()
}
