/*
 * Suspension frame for retryWithBackoff on the SessionManager in service, saving the record,
 * cancel check, attempt count and delay between suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import discovery.ServiceRecord;
import functions.Function0;

import org.json.JSONException;

public final class JsonParseContinuation extends ContinuationImpl {
    public SessionManager manager;
    public ServiceRecord record;
    public Function0 cancelCheck;
    public int attempt;
    public long delay;
    public Object result;
    public int label;
    public final SessionManager service;

    public JsonParseContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.service = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) throws JSONException {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        // Re-entered with zero and null arguments plus this frame, whose saved fields hold the
        // call's progress.
        return this.service.retryWithBackoff(0, null, 0L, null, this);
    }
}
