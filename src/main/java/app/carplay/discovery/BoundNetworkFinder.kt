package app.carplay.discovery

import android.net.Network
import java.util.concurrent.atomic.AtomicReference

// Prefers the already known network and falls back to a fresh request; either must still be usable.
internal fun boundNetworkFinder(
    networkRef: AtomicReference<Network?>,
    requestNetwork: suspend () -> Network?,
    owner: WifiJoiner,
): suspend () -> Network? = {
    networkRef.get()?.takeIf { owner.hasUsableAddress(it) }
        ?: requestNetwork()?.takeIf { owner.hasUsableAddress(it) }
}
