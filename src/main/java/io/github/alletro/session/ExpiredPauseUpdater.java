package io.github.alletro.session;

import base.Pair;
import app.carplay.discovery.EndpointInfo;

import java.util.function.UnaryOperator;

/**
 * Update function for the selection pair. It acts only while the session is running and expires
 * equals activeId.
 */
public final class ExpiredPauseUpdater implements UnaryOperator {
    public final long expires;
    public final EndpointInfo value;

    public ExpiredPauseUpdater(long j, EndpointInfo endpointInfo) {
        this.expires = j;
        this.value = endpointInfo;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        long j = this.expires;
        EndpointInfo endpointInfo = this.value;
        Pair current = (Pair) obj;
        // A stale id or a stopped session leaves the pair unchanged.
        if (!SessionManager.running.get() || SessionManager.activeId != j) {
            return current;
        }
        // A Bluetooth hotspot replaces the pair. An SSID without a hotspot clears it to null.
        // Anything else leaves it as is.
        if (endpointInfo.bluetoothHotspot != null) {
            Pair pair = new Pair(j, endpointInfo.bluetoothHotspot);
            return pair;
        }
        if (endpointInfo.ssid != null) {
            return null;
        }
        return current;
    }
}
