/*
 * UnaryOperator that folds a captured endpoint into a reference's current endpoint through
 * SessionManager.mergeEndpoint. Both index values make the same call, mergeEndpoint(current,
 * captured), so index does not change the result.
 */
package io.github.alletro.session;

import app.iap2.CarPlayEndpoint;

import java.util.function.UnaryOperator;

/**
 * Update function for an AtomicReference that holds a CarPlayEndpoint.
 */
public final class SessionStateUpdater implements UnaryOperator<CarPlayEndpoint> {
    public final int index;
    public final CarPlayEndpoint value;

    public SessionStateUpdater(CarPlayEndpoint endpoint, int i) {
        this.index = i;
        this.value = endpoint;
    }

    @Override // java.util.function.Function
    public final CarPlayEndpoint apply(CarPlayEndpoint obj) {
        // The reference's present value is always the first argument and the captured endpoint the
        // second.
        if (this.index != 0) {
            CarPlayEndpoint endpoint = this.value;
            CarPlayEndpoint current = (CarPlayEndpoint) obj;
            SessionManager sessionManager = SessionManager.instance;
            return SessionManager.mergeEndpoint(current, endpoint);
        }
        CarPlayEndpoint update = this.value;
        CarPlayEndpoint previous = (CarPlayEndpoint) obj;
        SessionManager sessionManager2 = SessionManager.instance;
        return SessionManager.mergeEndpoint(previous, update);
    }
}
