/*
 * Zero-argument callback bound to one MutableState, handing that state to a home-screen or
 * settings-page function picked by index and returning its result.
 */
package io.github.alletro.carui;

import functions.Function0;
import runtime.MutableState;

public final class CarHomeSupplier implements Function0 {
    public final int index;
    public final MutableState source;

    public CarHomeSupplier(MutableState state, int n) {
        this.index = n;
        this.source = state;
    }

    @Override
    public final Object invoke() {
        int n = this.index;
        MutableState state = this.source;
        switch (n) {
            // Any index outside 0 to 5 lands here, so an unexpected value still calls
            // appsPageCallback rather than failing.
            default:
                return CarHomeScreenKt.appsPageCallback(state);
            case 5:
                return CarHomeScreenKt.appsPage(state);
            case 4:
                return CarHomeScreenKt.appsPageAction(state);
            case 3:
                return CarHomeScreenKt.musicCardAction(state);
            case 2:
                return CarHomeScreenKt.emptyMusicCard(state);
            case 1:
                return CarHomeScreenKt.setFlagTrue(state);
            // Index 0 is the only branch routed to the settings page rather than the home screen.
            case 0:
                return CarSettingsScreenKt$CarSettingsPage$1$3.setMusicCardVisible(state);
        }
    }
}
