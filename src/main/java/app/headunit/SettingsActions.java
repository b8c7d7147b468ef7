package app.headunit;

import app.car.ui.CarSetupScreensKt;
import app.car.ui.SettingsCategory;
import app.prefs.SettingsStore;

import io.github.alletro.session.SessionManager;

import java.util.List;

/**
 * Each kind writes one fixed result into the shared state. Kinds 11 to 15 pick a settings
 * category, and 16 or higher toggles the dialog.
 */
public final class SettingsActions implements S1.a_2 {
    @Override
    public final Object a() {
        F1.o_2 unit = F1.o_2.a;
        I.h0_2 state = this.state;
        switch (this.selectCarType) {
            case 0:
                state.setValue(Boolean.TRUE);
                return unit;
            case 1:
                state.setValue("路径已复制");
                return unit;
            case 2:
                state.setValue(Boolean.FALSE);
                return unit;
            case 3:
                {
                    // Kind 3 sends a null event and clears the session's pending item before
                    // hiding.
                    SettingsStore.sendEvent(null);
                    SessionManager manager = SessionManager.instance;
                    SessionManager.clearPending(null);
                    state.setValue(Boolean.FALSE);
                    return unit;
                }
            case 4:
                state.setValue(Boolean.FALSE);
                return unit;
            case 5:
                // Kind 5 stores null, so readers of this state must handle null.
                state.setValue(null);
                return unit;
            case 6:
                state.setValue(Boolean.FALSE);
                return unit;
            case 7:
                {
                    List categories = CarSetupScreensKt.categories;
                    state.setValue(Boolean.TRUE);
                    return unit;
                }
            case 8:
                {
                    List categories = CarSetupScreensKt.categories;
                    state.setValue(Boolean.FALSE);
                    return unit;
                }
            case 9:
                {
                    List categories = CarSetupScreensKt.categories;
                    state.setValue(Boolean.TRUE);
                    return unit;
                }
            case 10:
                {
                    List categories = CarSetupScreensKt.categories;
                    state.setValue(Boolean.TRUE);
                    return unit;
                }
            case 11:
                CarSetupScreensKt.selectCategory(state, SettingsCategory.Car);
                return unit;
            case 12:
                CarSetupScreensKt.selectCategory(state, SettingsCategory.Display);
                return unit;
            case 13:
                CarSetupScreensKt.selectCategory(state, SettingsCategory.Appearance);
                return unit;
            case 14:
                CarSetupScreensKt.selectCategory(state, SettingsCategory.Permissions);
                return unit;
            case 15:
                CarSetupScreensKt.selectCategory(state, SettingsCategory.Advanced);
                return unit;
            case 16:
                // Kind 16 shows the dialog. Kind 17 and every higher kind fall to the default and
                // hide it.
                CarSetupScreensKt.setDialogVisible(state, true);
                return unit;
            default:
                CarSetupScreensKt.setDialogVisible(state, false);
                return unit;
        }
    }

    /**
     * The state comes first and the kind second, the reverse of the field order.
     */
    public SettingsActions(I.h0_2 mutableState, int i) {
        this.selectCarType = i;
        this.state = mutableState;
    }

    public final int selectCarType;
    public final I.h0_2 state;
}
