/*
 * Tears down the owner's current Wi-Fi request. It clears the saved hotspot, releases the
 * selection for the current request id, unregisters the given callback if there is one, and then
 * drops the bound network. The idle flag only changes the logged reason.
 */
package app.carplay.discovery

import android.net.ConnectivityManager

internal class NetworkWithdrawAction(private val owner: WifiJoiner, private val idle: Boolean) :
    (ConnectivityManager.NetworkCallback?) -> Unit {
    override fun invoke(value: ConnectivityManager.NetworkCallback?) {
        val callback = value
        owner.savedHotspot = null
        owner.releaseSelection(owner.requestId.get())
        callback?.let {
            owner.diagnose("withdraw_request reason=${if (idle) "idle" else "replace_hotspot"}")
            // Unregistering a callback the system no longer knows throws, so the failure is
            // swallowed and teardown continues.
            runCatching { owner.connectivityManager.unregisterNetworkCallback(it) }
        }

        val network = owner.boundNetwork.getAndSet(null)
        // The bound reference is always cleared, but the process is unbound only if it is still
        // bound to that same network, so a binding made elsewhere stays in place.
        if (network != null && owner.connectivityManager.boundNetworkForProcess == network) {
            owner.connectivityManager.bindProcessToNetwork(null)
        }
    }
}
