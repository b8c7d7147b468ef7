package app.headunit;

import app.car.ui.LogDiagnostics;
import app.bluetooth.CarComponents;
import app.connection.ui.ConnectionUiKt;
import app.session.ConnectionLink;
import app.session.PipelineDiagnostics;
import app.session.VideoStats;
import app.logging.StatusComposables;

import java.util.List;

/**
 * The first and second fields are cast according to the kind, so a mismatched pair throws
 * ClassCastException.
 */
public final class ContentWrapper implements S1.e_2 {
    public ContentWrapper(int changed, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        I.n_2 composer = (I.n_2)obj;
        Integer integer = (Integer)obj2;
        switch (kind) {
            case 0:
                {
                    // getClass is called only so that a null argument throws; its value is
                    // otherwise ignored.
                    integer.getClass();
                    // Bit 0 is always set. For example, a changed value of 4 becomes 5 before
                    // I.d_2.a0.
                    int flags = I.d_2.a0(1 | this.changed);
                    StatusComposables.ConnectionStatus((ConnectionLink)this.first, (U.q_2)this.second, composer, flags);
                    return F1.o_2.a;
                }
            case 1:
                {
                    integer.getClass();
                    int flags = I.d_2.a0(1 | this.changed);
                    StatusComposables.ConnectionStatusCard((PipelineDiagnostics)this.first, (U.q_2)this.second, composer, flags);
                    return F1.o_2.a;
                }
            case 2:
                {
                    integer.getClass();
                    int flags = I.d_2.a0(1 | this.changed);
                    CarComponents.caption((String)this.first, (U.q_2)this.second, composer, flags);
                    return F1.o_2.a;
                }
            case 3:
                {
                    integer.getClass();
                    int flags = I.d_2.a0(1 | this.changed);
                    StatusComposables.VideoStatusRow((VideoStats)this.first, (U.q_2)this.second, composer, flags);
                    return F1.o_2.a;
                }
            case 4:
                {
                    integer.intValue();
                    int flags = I.d_2.a0(1 | this.changed);
                    // Kind 4 expects two Strings rather than an object and a modifier.
                    ConnectionUiKt.drawIdlePulse((String)this.first, (String)this.second, composer, flags);
                    return F1.o_2.a;
                }
            case 5:
                {
                    integer.getClass();
                    int flags = I.d_2.a0(1 | this.changed);
                    LogDiagnostics.LogList((List)this.first, (U.q_2)this.second, composer, flags);
                    return F1.o_2.a;
                }
            default:
                {
                    integer.intValue();
                    int flags = I.d_2.a0(1 | this.changed);
                    // The default kind expects a callback as the second field, not a U.q_2.
                    LogDiagnostics.StatusBanner((String)this.first, (S1.a_2)this.second, composer, flags);
                    return F1.o_2.a;
                }
        }
    }

    public final int kind;
    public final Object first;
    public final Object second;
    public final int changed;
}
