/*
 * Combines three sources into one Boolean: the transport's running state, its pending count
 * measured against border, and the control server's current token, with the session's stopped flag
 * as the last resort.
 */
package io.github.alletro.session;

import app.carplay.discovery.CarPlayCtrlServer;
import app.iap2.TransportManager;
import kotlin.jvm.functions.Function0;

/**
 * Pause check. It returns true while something is still in flight, and otherwise whether the
 * session was stopped.
 */
public final class PauseCondition implements Function0 {
    public final TransportManager userInfo;
    /**
     * Threshold for pendingCount; with border 2, three pending items count as in flight and two do
     * not.
     */
    public final int border;
    public final CarPlayCtrlServer chart;

    public PauseCondition(TransportManager transportManager, int limit, CarPlayCtrlServer inputView) {
        this.userInfo = transportManager;
        this.border = limit;
        this.chart = inputView;
    }

    @Override
    public final Object invoke() {
        TransportManager state = this.userInfo;
        int baseY = this.border;
        CarPlayCtrlServer key = this.chart;
        // The checks short-circuit in order, so pendingCount and currentToken are queried only
        // when the earlier ones are false.
        if (state.isRunning() || state.pendingCount() > baseY || key.currentToken() != null) {
            return true;
        }
        return SessionManager.instance.getStopped();
    }
}
