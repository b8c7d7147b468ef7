/*
 * Suspension frame for fetch on the SessionManager in service, holding only the resume value and
 * label.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;

public final class FetchContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final SessionManager service;

    public FetchContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.service = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit marks resumption before fetch is re-entered with a null argument.
        this.label |= Integer.MIN_VALUE;
        return this.service.fetch(null, this);
    }
}
