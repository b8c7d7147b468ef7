/*
 * Suspension frame for fetch on the HostProber in writer, saving the host collection, pending and
 * current items, first host-port, a long value, attempt and position across suspension.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import runtime.HostProber;

import java.util.Collection;

public final class RetryContinuation extends ContinuationImpl {
    public HostProber prober;
    public Collection hosts;
    public Object pending;
    public Object current;
    public HostPort first;
    public long value;
    public int attempt;
    public int position;
    public Object result;
    public int label;
    public final HostProber writer;

    public RetryContinuation(HostProber hostProber, Continuation continuation) {
        super(continuation);
        this.writer = hostProber;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        // Re-enters fetch with null and 0L arguments once the sign bit marks resumption.
        return this.writer.fetch(null, 0L, this);
    }
}
