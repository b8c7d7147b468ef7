/*
 * Suspension frame for SessionManager.discover, keeping the host, network, discovered service,
 * candidate list, addresses and start time between suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;

import android.net.Network;

import java.util.ArrayList;
import java.util.List;

public final class DiscoverContinuation extends ContinuationImpl {
    public SessionManager manager;
    public String host;
    public Network network;
    public DiscoveredService service;
    public ArrayList candidates;
    public List addresses;
    public long startTime;
    public Object result;
    public int label;

    public DiscoverContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Flags the frame as resumed through the sign bit before discover is re-entered with null
        // arguments.
        this.label |= Integer.MIN_VALUE;
        return SessionManager.discover(null, null, this);
    }
}
