/*
 * Argument-free callback that runs one of twenty no-argument actions across the music bridge, home
 * screen, settings themes and speech panel, chosen by the index given at construction, and returns
 * that action's result.
 */
package io.github.alletro.carui;

import functions.Function0;

public final class CarUiSupplier implements Function0 {
    public final int index;

    public CarUiSupplier(int n) {
        this.index = n;
    }

    @Override
    public final Object invoke() {
        // Cases 0 to 18 are listed out of order, which has no effect on a switch; any other index,
        // for example 19 or -1, falls to runOnCarConnected.
        return switch (this.index) {
            default -> MusicBridge.runOnCarConnected();
            case 17 -> MusicBridge.runToggleFavorite();
            case 16 -> MusicBridge.publishNow();
            case 15 -> MusicBridge.runOnCarDisconnected();
            case 14 -> MusicBridge.runOnCarAudioReady();
            case 13 -> CarUiCaster.isStartAllowed();
            case 12 -> CarHomeScreenKt.skipToNext();
            case 11 -> CarHomeScreenKt.togglePlayPause();
            case 10 -> CarHomeScreenKt.skipToPrevious();
            case 9 -> CarHomeScreenKt.toggleFavorite();
            case 8 -> CarHomeScreenKt.musicCardAction();
            case 7 -> CarHomeScreenKt.emptyMusicCard();
            case 6 -> CarHomeScreenKt.appsPageCallback();
            case 5 -> CarHomeScreenKt.appsPage();
            case 4 -> CarHomeScreenKt.appsPageAction();
            case 3 -> ComposableSingletons$CarSettingsScreenKt$2.selectAutoTheme();
            case 2 -> ComposableSingletons$CarSettingsScreenKt$2.selectDarkTheme();
            case 1 -> ComposableSingletons$CarSettingsScreenKt$2.selectLightTheme();
            case 18 -> MusicBridge.alwaysAccept();
            case 0 -> CarSpeechPanelKt$CarSpeechPanel$2.cancelSpeechInput();
        };
    }
}
