package app.headunit;

import I.f1_2;

import app.prefs.ObservationManager;
import app.prefs.Option;
import app.prefs.SettingsStore;
import app.logging.StatusComposables;
import app.theme.AppColorTokens;
import app.theme.AppColors;
import app.theme.ThemeKt;

import io.github.alletro.ui.MainActivity;

/**
 * Kind 1 wraps the kind 0 content in the app theme, so the kind 0 content reads its colors from
 * that theme.
 */
public final class SettingsContent implements S1.e_2 {
    public SettingsContent(MainActivity activity, int type) {
        this.kind = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                I.n_2 composer = (I.n_2)obj;
                // When the low two bits equal 2 and the composer allows it, the body is skipped
                // and the previous output is kept.
                if ((((Number)obj2).intValue() & 3) == 2) {
                    I.s_2 impl = (I.s_2)composer;
                    if (impl.F()) {
                        impl.U();
                        return F1.o_2.a;
                    }
                }
                f1_2 key = AppColors.LocalAppColors;
                I.s_2 impl2 = (I.s_2)composer;
                boolean dark = ((AppColorTokens)impl2.l(key)).isDark;
                // This group must close with r(false) below; a group left unbalanced corrupts
                // later composition.
                impl2.a0(1311605634);
                // The updater is rebuilt only when the activity or the dark flag changes, or on
                // first composition.
                boolean changed = impl2.g(this.activity) | impl2.h(dark);
                Object current = impl2.P();
                if (changed || current == I.m_2.a) {
                    current = new StatusBarUpdater(0, this.activity, dark);
                    impl2.k0(current);
                }
                S1.a_2 callback = (S1.a_2)current;
                impl2.r(false);
                I.d_2.i(callback, impl2);
                StatusComposables.SettingsScreen(impl2, 0);
                return F1.o_2.a;

            default:
                I.n_2 composer2 = (I.n_2)obj;
                if ((((Number)obj2).intValue() & 3) == 2) {
                    I.s_2 impl3 = (I.s_2)composer2;
                    if (impl3.F()) {
                        impl3.U();
                        return F1.o_2.a;
                    }
                }
                // The settings version is the cache key. The theme mode is read from settings
                // again only when the version changes.
                int changedValue = ObservationManager.instance.getVersion();
                I.s_2 impl4 = (I.s_2)composer2;
                impl4.a0(499042824);
                boolean changed2 = impl4.e(changedValue);
                Object current2 = impl4.P();
                if (changed2 || current2 == I.m_2.a) {
                    current2 = SettingsStore.getThemeMode();
                    impl4.k0(current2);
                }
                final Option themeOption = (Option)current2;
                impl4.r(false);
                // The nested kind 0 instance reuses this activity.
                ThemeKt.AppTheme(themeOption, Q.f_2.b(1121366572, new SettingsContent(this.activity, 0), impl4), impl4, 48, 0);
                return F1.o_2.a;
        }
    }

    public final int kind;
    public final MainActivity activity;
}
