/*
 * Suspension frame for discoverEndpoints on the SessionManager in persistence; context, service
 * record, service list and start time are kept here across suspension.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import discovery.ServiceRecord;

import android.content.Context;

import java.util.List;

public final class DiscoveryContinuation extends ContinuationImpl {
    public Context context;
    public ServiceRecord record;
    public List services;
    public long startTime;
    public Object result;
    public int label;
    public final SessionManager persistence;

    public DiscoveryContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.persistence = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit set to mark resumption; the low bits still record where discoverEndpoints left
        // off.
        this.label |= Integer.MIN_VALUE;
        return this.persistence.discoverEndpoints(null, null, null, this);
    }
}
