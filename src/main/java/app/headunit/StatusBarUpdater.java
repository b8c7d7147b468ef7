package app.headunit;

import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import io.github.alletro.ui.MainActivity;

/**
 * Kind 0 treats the target as a MainActivity. Any other kind treats it as a one-argument callback.
 */
public final class StatusBarUpdater implements Function0<Unit> {
    public StatusBarUpdater(int kind, Object target, boolean isDark) {
        this.kind = kind;
        this.target = target;
        this.isDark = isDark;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity)this.target;
                // Both bars are made transparent so content can draw behind them.
                activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
                activity.getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
                WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
                // The icon flag is the inverse of isDark, so a dark theme passes false to both
                // calls.
                boolean lightIcons = !this.isDark;
                controller.setAppearanceLightStatusBars(lightIcons);
                controller.setAppearanceLightNavigationBars(lightIcons);
                return Unit.INSTANCE;

            default:
                // The callback receives the same inverted flag.
                Boolean argument = !this.isDark;
                ((Function1<Boolean, ?>)this.target).invoke(argument);
                return Unit.INSTANCE;
        }
    }

    public final int kind;
    public final Object target;
    public final boolean isDark;
}
