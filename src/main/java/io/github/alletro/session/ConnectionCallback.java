/*
 * Handles a CarPlayEndpoint reported for one connection attempt. Endpoints from a stale attempt, a
 * stopped session or a replaced transport are dropped; otherwise the endpoint updates the shared
 * selection and the captured endpoint reference, a diagnostic line is recorded, and the endpoint
 * is offered to the result channel and passed to handleEndpoint.
 */
package io.github.alletro.session;

import app.iap2.CarPlayEndpoint;
import app.iap2.TransportManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;

import java.util.concurrent.atomic.AtomicReference;

public final class ConnectionCallback implements Function1 {
    public final long expires;
    public final TransportManager state;
    public final AtomicReference seen;
    public final SendChannel value;

    public ConnectionCallback(long l, TransportManager transportManager, AtomicReference atomicReference, Channel resultChannel) {
        this.expires = l;
        this.state = transportManager;
        this.seen = atomicReference;
        this.value = resultChannel;
    }

    @Override
    public final Object invoke(Object object) {
        long l = this.expires;
        TransportManager transportManager = this.state;
        AtomicReference atomicReference = this.seen;
        SendChannel channelHandle = this.value;
        CarPlayEndpoint endpoint = (CarPlayEndpoint) object;
        // All three must hold: attempt equals expires, running is true and the current transport
        // is the same object as the captured one; any mismatch returns Unit with no side effects.
        if (SessionManager.instance.getAttempt() != l || !SessionManager.running.get() || SessionManager.instance.getTransport() != transportManager) {
            return Unit.INSTANCE;
        }
        SessionManager sessionManager = SessionManager.instance;
        SessionManager.selection.updateAndGet(new ExpiredPauseUpdater(l, endpoint));
        atomicReference.updateAndGet(new SessionStateUpdater(endpoint, 1));
        String ssid = endpoint.getSsid();
        // wifiCredentials is true only for a non-null, non-blank SSID, so "  " gives false;
        // endpoint is true when at least one IP address is present.
        SessionManager.tracker.recordDetail(l, SessionKey.IAP2_PARAMETERS, "wifiCredentials=" + !(ssid == null || StringsKt.isBlank(ssid)) + " endpoint=" + !endpoint.getIpAddresses().isEmpty());
        // offer does not suspend, so this callback never waits on the channel.
        channelHandle.offer(endpoint);
        SessionManager.handleEndpoint(transportManager, l, endpoint);
        return Unit.INSTANCE;
    }
}
