/*
 * Suspension frame for listNetworks on the SessionManager in service, keeping the current network,
 * ConnectivityManager and set of seen networks across suspension.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Set;

public final class NetworkListContinuation extends ContinuationImpl {
    public Network network;
    public ConnectivityManager callback;
    public Set seen;
    public Object result;
    public int label;
    public final SessionManager service;

    public NetworkListContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.service = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit marks resumption before listNetworks is re-entered with null arguments.
        this.label |= Integer.MIN_VALUE;
        return this.service.listNetworks(null, null, this);
    }
}
