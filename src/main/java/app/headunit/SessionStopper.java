package app.headunit;

import app.logging.StatusComposables;

import io.github.alletro.session.SessionManager;

/**
 * Coroutine body that stops the shared session.
 */
public final class SessionStopper extends L1.i_2 implements S1.e_2 {
    public SessionStopper(int i, J1.d_2 continuation) {
        super(i, continuation);
    }

    @Override
    public final J1.d_2 create(Object obj, J1.d_2 continuation) {
        // The receiver is ignored, and each call gets a fresh instance with arity 2.
        return new SessionStopper(2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SessionStopper) create((b2.C) obj, (J1.d_2) obj2)).invokeSuspend(F1.o_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        StatusComposables.throwUnchecked(obj);
        // Runs without checking whether a session is active.
        SessionManager.instance.stop();
        return F1.o_2.a;
    }
}
