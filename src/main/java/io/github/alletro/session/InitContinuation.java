/*
 * Suspension frame for SessionManager.init, keeping the manager, resume value and label.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;

public final class InitContinuation extends ContinuationImpl {
    public SessionManager manager;
    public Object result;
    public int label;

    public InitContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit marks this frame as resumed for init.
        this.label |= Integer.MIN_VALUE;
        return SessionManager.init(this);
    }
}
