package app.headunit;

import app.car.ui.CarSetupScreensKt;
import app.connection.ui.ConnectionUiKt;
import app.logging.StatusComposables;

import io.github.alletro.carui.CarHomeScreenKt;
import io.github.alletro.carui.CarSettingsScreenKt;

/**
 * Re-invokes one section composable with the stored flags. The kind selects which one.
 */
public final class SettingsScreenWrapper implements S1.e_2 {
    /**
     * The flags come first and the kind second.
     */
    public SettingsScreenWrapper(int flags, int type) {
        this.kind = type;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        I.n_2 composer = (I.n_2)obj;
        Integer integer = (Integer)obj2;
        switch (kind) {
            case 0:
                {
                    // The argument is unboxed only to fail fast on null. Its value is not used by
                    // kinds 0 to 11.
                    integer.intValue();
                    // Bit 0 is always set before the flags go to I.d_2.a0. For example, flags 6
                    // become 7.
                    StatusComposables.SettingsScreen(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 1:
                {
                    integer.intValue();
                    ConnectionUiKt.drawFailedStatus(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 2:
                {
                    integer.intValue();
                    ConnectionUiKt.drawConnectedStatus(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 3:
                {
                    integer.intValue();
                    CarSetupScreensKt.ResolutionSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 4:
                {
                    integer.intValue();
                    CarSetupScreensKt.GeneralSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 5:
                {
                    integer.intValue();
                    CarSetupScreensKt.BluetoothIdentitySection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 6:
                {
                    integer.intValue();
                    CarSetupScreensKt.TargetCarSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 7:
                {
                    integer.intValue();
                    CarSetupScreensKt.ModeSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 8:
                {
                    integer.intValue();
                    CarSetupScreensKt.PermissionSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 9:
                {
                    integer.intValue();
                    CarSetupScreensKt.AdvancedSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 10:
                {
                    integer.intValue();
                    CarSetupScreensKt.ConnectionSettings(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 11:
                {
                    integer.intValue();
                    CarSetupScreensKt.BluetoothDeviceSection(composer, I.d_2.a0(1 | this.flags));
                    return F1.o_2.a;
                }
            case 12:
                {
                    // Kinds 12 and above pass the incoming integer on and return the recompose
                    // result instead of unit.
                    int changed = integer;
                    return CarHomeScreenKt.carHomeScreenRecompose(this.flags, composer, changed);
                }
            default:
                {
                    int changed = integer;
                    return CarSettingsScreenKt.carSettingsScreenRecompose(this.flags, composer, changed);
                }
        }
    }

    public final int kind;
    public final int flags;
}
