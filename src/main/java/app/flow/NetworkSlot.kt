package app.flow

import android.net.ConnectivityManager
import android.net.Network

/**
 * The single Wi-Fi request slot of a [app.carplay.discovery.WifiJoiner]: the callback that reserved
 * it and the network that callback was given. Callers lock the slot itself.
 */
class NetworkSlot {
    var network: Network? = null
    var pendingCallback: ConnectivityManager.NetworkCallback? = null
    var closed: Boolean = false

    @Synchronized
    fun currentCallback(): ConnectivityManager.NetworkCallback? = pendingCallback

    @Synchronized
    fun isTracked(network: Network): Boolean = this.network == network

    /** The slot's network if [bind] accepts it; [bind] decides on unvalidated candidates. */
    @Suppress("UNUSED_PARAMETER")
    fun resolve(allowUnvalidated: Boolean, bind: (Network) -> Boolean): Network? {
        val candidate = synchronized(this) { network } ?: return null
        return candidate.takeIf(bind)
    }
}
