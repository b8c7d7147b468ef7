/*
 * Receives ConnectivityManager events for one Wi-Fi request and reports them to the owner and to
 * diagnostics. onAvailable and onUnavailable each set networkRef or the unavailable flag before
 * counting down the shared latch, so a waiter released by the latch can tell which event happened.
 * Every handler first checks that this callback is still the one held by the owner's networkSlot,
 * so events from a replaced request are ignored. onLost takes owner.lock first and then the slot
 * lock before it clears the slot, the bound network and the process binding.
 */
package app.carplay.discovery

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class WifiNetworkCallback(
    private val owner: WifiJoiner,
    private val networkRef: AtomicReference<Network?>,
    private val diagnostics: WifiDiagnostics,
    private val latch: CountDownLatch,
    private val unavailable: AtomicBoolean,
    private val repeatFlag: AtomicBoolean,
    private val targetSsid: String,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Per-callback flags: capabilities and link properties are logged once unless repeatFlag is
     * set, in which case every update is logged.
     */
    private var capabilitiesLogged = false
    private var linkPropertiesLogged = false

    override fun onAvailable(network: Network) {
        synchronized(owner.networkSlot) {
            // The check and the write share the slot lock, so a stale callback cannot overwrite
            // the network of a newer request.
            if (owner.networkSlot.pendingCallback !== this) return
            owner.networkSlot.network = network
        }
        // Set before countDown so the released waiter reads the network.
        networkRef.set(network)
        diagnostics.log("callback=available handle=${network.networkHandle}")
        latch.countDown()
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (owner.networkSlot.currentCallback() !== this) return
        if (capabilitiesLogged && !repeatFlag.get()) return
        capabilitiesLogged = true
        val wifiSsid = (caps.transportInfo as? WifiInfo)?.ssid
        // Quotes are stripped. A null, blank or "<unknown ssid>" value is logged as unknown rather
        // than as a mismatch.
        val ssid = wifiSsid?.removeSurrounding("\"")
        val ssidMatch = if (ssid != null && !ssid.isBlank() && ssid != "<unknown ssid>") {
            (ssid == targetSsid).toString()
        } else {
            "unknown"
        }
        diagnostics.log(
            "callback=capabilities handle=${network.networkHandle} wifi=${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)} " +
                "ssid_match=$ssidMatch validated=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}",
        )
    }

    override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) {
        if (owner.networkSlot.currentCallback() !== this) return
        if (linkPropertiesLogged && !repeatFlag.get()) return
        linkPropertiesLogged = true
        val v4Count = props.linkAddresses.count { it.address is Inet4Address }
        val v6Count = props.linkAddresses.count { it.address is Inet6Address }
        diagnostics.log(
            "callback=link_properties handle=${network.networkHandle} v4_count=$v4Count v6_count=$v6Count routes=${props.routes.size}",
        )
    }

    override fun onLost(network: Network) {
        if (owner.networkSlot.currentCallback() !== this) return
        // Clears networkRef only if it still points at the lost network, so a newer network stored
        // meanwhile survives.
        networkRef.updateAndGet { if (it == network) null else it }
        diagnostics.log("callback=lost handle=${network.networkHandle} bound=${owner.boundNetwork.get() == network}")
        val cm = owner.connectivityManager
        diagnostics.logLossSnapshot(cm, network, "callback")
        // A second snapshot one second later shows how the state settled after the loss; it runs
        // on its own IO scope, not tied to this callback.
        CoroutineScope(Dispatchers.IO).launch {
            delay(1_000L)
            diagnostics.logLossSnapshot(cm, network, "delayed")
        }
        synchronized(owner.lock) {
            val slot = owner.networkSlot
            val wasBound = owner.boundNetwork.get() == network
            // Release only if the slot still holds this network, or holds none while it is bound.
            synchronized(slot) {
                // Examples: if the slot holds the lost network, it is released; if the slot holds
                // null and the lost network was bound, it is released; if the slot holds another
                // network, or holds null while the lost network was not bound, onLost returns
                // early.
                if (slot.pendingCallback !== this || (slot.network != network && (slot.network != null || !wasBound))) return
                slot.network = null
            }
            // Only a reference equal to the lost network is cleared, and the process is unbound
            // only from that network.
            owner.boundNetwork.updateAndGet { if (it == network) null else it }
            if (owner.connectivityManager.boundNetworkForProcess == network) {
                owner.connectivityManager.bindProcessToNetwork(null)
            }
        }
        // Reached only when the slot released this network, because the returns inside the
        // synchronized blocks leave onLost entirely.
        owner.idSource()
    }

    override fun onUnavailable() {
        val slot = owner.networkSlot
        // Counts as unavailable only while this callback is pending and no network has arrived, so
        // a late onUnavailable after onAvailable does not flag failure.
        val pending = synchronized(slot) { slot.pendingCallback === this && slot.network == null }
        if (!pending) return
        // Set before countDown so the released waiter sees the failure.
        unavailable.set(true)
        diagnostics.log("callback=unavailable handle_present=${networkRef.get() != null}")
        latch.countDown()
    }
}
