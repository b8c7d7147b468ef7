/*
 * Suspension frame for monitorNetwork on the SessionManager in persistence, holding context,
 * endpoint info, ConnectivityManager, start time and attempt count between suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import app.carplay.discovery.EndpointInfo;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetworkMonitorContinuation extends ContinuationImpl {
    public SessionManager manager;
    public Context context;
    public EndpointInfo profile;
    public ConnectivityManager connectivityManager;
    public long startTime;
    public int attempt;
    public Object result;
    public int label;
    public final SessionManager persistence;

    public NetworkMonitorContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.persistence = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        // On resumption monitorNetwork receives nulls and 0L along with this frame, whose saved
        // fields carry its state.
        return this.persistence.monitorNetwork(null, null, 0L, this);
    }
}
