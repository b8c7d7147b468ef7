package app.headunit;

import F.L1_2;
import F.R1;
import F.S1_2;

import I.e1_2;
import I.f1_2;

import app.headunit2.HeadUnitProfile;
import app.prefs.Option;
import app.session.SessionSnapshot;
import app.logging.StatusComposables;
import app.ui.setup.SetupScreensKt;

/**
 * Renders one item from the source. Kind 0 expects an e1_2 holding a SessionSnapshot, kind 1 an
 * Option, and any other kind a HeadUnitProfile.
 */
public final class ContentRenderer implements S1.e_2 {
    public ContentRenderer(int type, Object target) {
        this.kind = type;
        this.source = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                I.n_2 composer = (I.n_2)obj;
                // This skip check repeats in every branch. When the low two bits equal 2 and the
                // composer allows it, the previous output is kept.
                if ((((Number)obj2).intValue() & 3) == 2) {
                    I.s_2 impl = (I.s_2)composer;
                    if (impl.F()) {
                        impl.U();
                        return F1.o_2.a;
                    }
                }
                SessionSnapshot snapshot = (SessionSnapshot)((e1_2)this.source).getValue();
                // Only the snapshot's link is passed; other snapshot fields do not affect this
                // output.
                StatusComposables.ConnectionStatus(snapshot.link, null, composer, 0);
                return F1.o_2.a;

            case 1:
                I.n_2 composer2 = (I.n_2)obj;
                if ((((Number)obj2).intValue() & 3) == 2) {
                    I.s_2 impl2 = (I.s_2)composer2;
                    if (impl2.F()) {
                        impl2.U();
                        return F1.o_2.a;
                    }
                }
                String label = ((Option)this.source).title;
                f1_2 key = S1_2.a;
                // Draws the option title with the text style taken from field n of the value under
                // S1_2.a.
                L1_2.b(label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((R1)((I.s_2)composer2).l(key)).n, composer2, 0, 0, 65534);
                return F1.o_2.a;

            default:
                I.n_2 composer3 = (I.n_2)obj;
                if ((((Number)obj2).intValue() & 3) == 2) {
                    I.s_2 impl3 = (I.s_2)composer3;
                    if (impl3.F()) {
                        impl3.U();
                        return F1.o_2.a;
                    }
                }
                HeadUnitProfile profile = (HeadUnitProfile)this.source;
                // Shows the profile's id and label as a brand card.
                SetupScreensKt.BrandCard(profile.id, profile.label, null, 42, false, composer3, 3072, 20);
                return F1.o_2.a;
        }
    }

    public final int kind;
    public final Object source;
}
