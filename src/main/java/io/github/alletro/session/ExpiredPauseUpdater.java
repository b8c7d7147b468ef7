package io.github.alletro.session;

import app.iap2.CarPlayEndpoint;
import kotlin.Pair;

import java.util.function.UnaryOperator;

/**
 * Update function for the selection pair. It acts only while the session is running and expires
 * equals the current attempt.
 */
public final class ExpiredPauseUpdater implements UnaryOperator {
    public final long expires;
    public final CarPlayEndpoint value;

    public ExpiredPauseUpdater(long j, CarPlayEndpoint endpoint) {
        this.expires = j;
        this.value = endpoint;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        long j = this.expires;
        CarPlayEndpoint endpoint = this.value;
        Pair current = (Pair) obj;
        // A stale id or a stopped session leaves the pair unchanged.
        if (!SessionManager.running.get() || SessionManager.instance.getAttempt() != j) {
            return current;
        }
        // A Bluetooth hotspot replaces the pair. An SSID without a hotspot clears it to null.
        // Anything else leaves it as is.
        if (endpoint.getBluetoothHotspot() != null) {
            Pair pair = new Pair(j, endpoint.getBluetoothHotspot());
            return pair;
        }
        if (endpoint.getSsid() != null) {
            return null;
        }
        return current;
    }
}
