/*
 * Suspension frame for SessionManager.poll, keeping the transport and start time between
 * suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import app.iap2.TransportManager;

public final class PollContinuation extends ContinuationImpl {
    public SessionManager manager;
    public TransportManager transport;
    public long startTime;
    public Object result;
    public int label;

    public PollContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit marks resumption before poll is re-entered.
        this.label |= Integer.MIN_VALUE;
        return SessionManager.poll(null, null, this);
    }
}
