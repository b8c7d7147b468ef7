package io.github.alletro.session;

import app.carplay.discovery.EndpointInfo;

import java.util.function.UnaryOperator;

/**
 * Update function for an AtomicReference that holds an EndpointInfo.
 */
public final class SessionStateUpdater implements UnaryOperator {
    public final int index;
    public final EndpointInfo value;

    public SessionStateUpdater(EndpointInfo endpointInfo, int i) {
        this.index = i;
        this.value = endpointInfo;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Both branches merge the current value with the captured one in the same argument order.
        // index never changes the result.
        if (this.index != 0) {
            EndpointInfo endpointInfo = this.value;
            EndpointInfo current = (EndpointInfo) obj;
            SessionManager sessionManager = SessionManager.instance;
            return SessionManager.mergeEndpoint(current, endpointInfo);
        }
        EndpointInfo update = this.value;
        EndpointInfo previous = (EndpointInfo) obj;
        SessionManager sessionManager2 = SessionManager.instance;
        return SessionManager.mergeEndpoint(previous, update);
    }
}
