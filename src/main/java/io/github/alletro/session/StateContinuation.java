/*
 * Suspension frame for loadState on the SessionManager in value, keeping the Bluetooth hotspot and
 * entry map between suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import app.carplay.discovery.BluetoothHotspot;

import java.util.Map;

public final class StateContinuation extends ContinuationImpl {
    public BluetoothHotspot hotspot;
    public Map entries;
    public Object result;
    public int label;
    public final SessionManager value;

    public StateContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.value = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit marks resumption before loadState is re-entered with null arguments.
        this.label |= Integer.MIN_VALUE;
        return this.value.loadState(null, null, this);
    }
}
