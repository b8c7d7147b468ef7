/*
 * Suspension frame for connectCarPlay on the SessionManager held in persistence, saving the
 * context, input view, host, name, network and start time across suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import discovery.InputView;

import android.content.Context;
import android.net.Network;

public final class ConnectionContinuation extends ContinuationImpl {
    public SessionManager manager;
    public Context context;
    public InputView inputView;
    public String host;
    public String name;
    public Network network;
    public long startTime;
    public Object result;
    public int label;
    public final SessionManager persistence;

    public ConnectionContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.persistence = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // The sign bit marks a resumption while the low bits keep the suspension point;
        // connectCarPlay is then re-entered on persistence with null arguments and this frame.
        this.label |= Integer.MIN_VALUE;
        return this.persistence.connectCarPlay(null, null, this);
    }
}
