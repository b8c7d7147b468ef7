package app.headunit;

import B.X_2;

import io.github.alletro.ui.MainActivity;

/**
 * Kind 0 treats the target as a MainActivity. Any other kind treats it as a one-argument callback.
 */
public final class StatusBarUpdater implements S1.a_2 {
    public StatusBarUpdater(int kind, Object target, boolean isDark) {
        this.kind = kind;
        this.target = target;
        this.isDark = isDark;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity)this.target;
                // Both bars are made transparent so content can draw behind them.
                activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
                activity.getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
                X_2 controller = new X_2(activity.getWindow(), activity.getWindow().getDecorView());
                // The icon flag is the inverse of isDark, so a dark theme passes false to both
                // calls.
                boolean lightIcons = !this.isDark;
                controller.E(lightIcons);
                controller.D(lightIcons);
                return F1.o_2.a;

            default:
                // The callback receives the same inverted flag.
                Boolean argument = !this.isDark;
                ((S1.c_2)this.target).invoke(argument);
                return F1.o_2.a;
        }
    }

    public final int kind;
    public final Object target;
    public final boolean isDark;
}
