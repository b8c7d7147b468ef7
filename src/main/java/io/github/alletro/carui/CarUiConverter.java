package io.github.alletro.carui;

import functions.Function0;
import functions.Function1;
import text.TextMatch;

import android.content.Context;
import android.media.session.MediaController;

/**
 * One-argument converter whose index selects one of eight functions; the argument is cast to the
 * type that function expects, so passing the wrong type throws ClassCastException.
 */
public final class CarUiConverter implements Function1 {
    public final int index;

    public CarUiConverter(int i) {
        this.index = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.index) {
            case 0:
                return CarSettingsScreenKt$CarSettingsPage$1$3.setAutoPlayOnConnect((Boolean) obj);
            case 1:
                return CarHomeScreenKt.musicAppPanelView((Context) obj);
            case 2:
                return MapAppsKt.trimText((String) obj);
            case 3:
                return MapDiagnosticText.matchText((TextMatch) obj);
            case 4:
                return ((MapImeSnapshot.Companion) null).trimWhitespace((String) obj);
            case 5:
                return MapPreviewKt.mapPreviewView((Context) obj);
            case 6:
                return MusicBridge.invokeCallback((Function0) obj);
            // Index 7 and every value outside 0 to 6 reach this branch and must be given a
            // MediaController.
            default:
                return MusicBridge.packageNameOf((MediaController) obj);
        }
    }
}
