package app.headunit;

import android.content.Context;

import app.permission.MathUtil;
import app.logging.StatusComposables;

/**
 * Coroutine body that runs the environment inspection for the stored context.
 */
public final class EnvironmentCheckAction extends L1.i_2 implements S1.e_2 {
    public EnvironmentCheckAction(Context context, J1.d_2 continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final J1.d_2 create(Object obj, J1.d_2 continuation) {
        return new EnvironmentCheckAction(this.context, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((EnvironmentCheckAction)this.create((b2.C)obj, (J1.d_2)obj2)).invokeSuspend(F1.o_2.a);
    }

    @Override
    public final Object invokeSuspend(Object data) {
        StatusComposables.throwUnchecked(data);
        // The inspection result becomes the coroutine's result.
        return MathUtil.inspect(this.context);
    }

    public final Context context;
}
