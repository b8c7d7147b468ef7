package app.headunit;

import android.content.Context;

import app.prefs.SettingsStore;
import app.logging.StatusComposables;

import io.github.alletro.session.SessionManager;

/**
 * Coroutine body that may start the shared session with the stored context.
 */
public final class SessionStarter extends L1.i_2 implements S1.e_2 {
    public final Context context;

    public SessionStarter(Context context, J1.d_2 continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final J1.d_2 create(Object obj, J1.d_2 continuation) {
        // The context is carried into every new instance because a new instance is made per
        // invocation.
        return new SessionStarter(this.context, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SessionStarter) create((b2.C) obj, (J1.d_2) obj2)).invokeSuspend(F1.o_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        StatusComposables.throwUnchecked(obj);
        // Starts only when auto-connect on Bluetooth is enabled. Otherwise it completes without
        // doing anything.
        if (SettingsStore.isAutoConnectOnBt()) {
            SessionManager.instance.start(this.context);
        }
        return F1.o_2.a;
    }
}
