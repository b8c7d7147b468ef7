package io.github.alletro.session;

import discovery.InputView;
import app.iap2.TransportManager;
import functions.Function0;

/**
 * Pause check. It returns true while something is still in flight, and otherwise returns
 * pauseOverride.
 */
public final class PauseCondition implements Function0 {
    public final TransportManager userInfo;
    public final int border;
    public final InputView chart;

    public PauseCondition(TransportManager transportManager, int limit, InputView inputView) {
        this.userInfo = transportManager;
        this.border = limit;
        this.chart = inputView;
    }

    @Override
    public final Object invoke() {
        TransportManager state = this.userInfo;
        int baseY = this.border;
        InputView key = this.chart;
        // pendingCount must exceed border; equal does not count. Example: border 2 with 2 pending
        // falls through to pauseOverride.
        if (state.isRunning() || state.pendingCount() > baseY || key.currentToken() != null) {
            return true;
        }
        return SessionManager.pauseOverride;
    }
}
