/*
 * Suspension frame for SessionManager.startService, holding the manager and context across
 * suspension.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;

import android.content.Context;

public final class ServiceStartContinuation extends ContinuationImpl {
    public SessionManager manager;
    public Context context;
    public Object result;
    public int label;

    public ServiceStartContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit marks resumption before startService is re-entered with a null argument.
        this.label |= Integer.MIN_VALUE;
        return SessionManager.startService(null, this);
    }
}
