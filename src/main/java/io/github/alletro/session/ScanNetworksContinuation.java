/*
 * Suspension frame for scanNetworks on the SessionManager in service, keeping the network, host
 * and response lists, two AtomicLong values and the start time between suspension points.
 */
package io.github.alletro.session;

import coroutineimpl.ContinuationImpl;
import coroutines.Continuation;

import android.net.Network;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class ScanNetworksContinuation extends ContinuationImpl {
    public SessionManager manager;
    public Network network;
    public List hosts;
    public List responses;
    public AtomicLong firstSeen;
    public AtomicLong lastSeen;
    public long startTime;
    public Object result;
    public int label;
    public final SessionManager service;

    public ScanNetworksContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.service = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // Sign bit flags resumption; the low bits still hold the suspension point for
        // scanNetworks.
        this.label |= Integer.MIN_VALUE;
        return this.service.scanNetworks(null, null, null, this);
    }
}
