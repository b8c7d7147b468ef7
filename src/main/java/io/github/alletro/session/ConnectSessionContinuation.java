/*
 * Suspension frame for SessionManager.connectSession: its public fields keep that call's context,
 * profile, host, network and start time between suspension points, with result holding the resume
 * value.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;
import discovery.InputView;
import app.headunit2.HeadUnitProfile;

import android.content.Context;
import android.net.Network;

public final class ConnectSessionContinuation extends ContinuationImpl {
    public SessionManager manager;
    public Context context;
    public InputView inputView;
    public HeadUnitProfile profile;
    public String host;
    public String name;
    public Network network;
    public long startTime;
    public Object result;
    public int label;

    public ConnectSessionContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Setting the sign bit keeps the low bits and marks the frame as resumed before
        // connectSession is re-entered with null arguments and this frame.
        this.label |= Integer.MIN_VALUE;
        return SessionManager.connectSession(null, null, this);
    }
}
