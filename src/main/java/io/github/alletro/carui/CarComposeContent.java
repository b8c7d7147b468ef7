/*
 * Adapts four composable screen functions to one two-argument callback that takes a Composer and a
 * changed-flags Integer. The index set at construction picks the target: 0, 1 and 2 call
 * speech-panel or map-preview functions with a Modifier, an int argument and flags, while every
 * other value, including the 3 fixed by the second constructor, calls FrameRateSection with a
 * Function1.
 */
package io.github.alletro.carui;

import base.Unit;
import functions.Function1;
import functions.Function2;
import modifiers.Modifier;
import runtime.ComposeRuntime;
import runtime.Composer;
import app.car.ui.CarSetupScreensKt;

public final class CarComposeContent implements Function2 {
    public final int index;
    public final int argument;
    /**
     * Holds a Modifier for indexes 0 to 2 and a Function1 for the default branch; invoke casts it
     * by index, so a mismatch throws ClassCastException.
     */
    public final Object content;
    public final int flags;

    public CarComposeContent(Modifier modifier, int n, int n2, int n3) {
        this.index = n3;
        this.content = modifier;
        this.argument = n;
        this.flags = n2;
    }

    public CarComposeContent(int n, Function1 function1, int n2) {
        this.index = 3;
        this.argument = n;
        this.content = function1;
        this.flags = n2;
    }

    @Override
    public final Object invoke(Object invariant, Object changed) {
        return switch (this.index) {
            default -> {
                Composer composer = (Composer) invariant;
                ((Integer) changed).intValue();
                // The incoming changed value is unboxed but not used here; bit 0 is ORed into the
                // stored flags instead, so flags 4 becomes 5, before updateChangedFlags.
                int n = ComposeRuntime.updateChangedFlags(this.flags | 1);
                CarSetupScreensKt.FrameRateSection(this.argument, (Function1) this.content, composer, n);
                yield Unit.INSTANCE;
            }
            // These branches pass the caller's changed value through unchanged and return whatever
            // the target returns.
            case 2 -> {
                int changed2 = (Integer) changed;
                yield MapPreviewKt.mapPreview((Modifier) this.content, this.argument, this.flags, (Composer) invariant, changed2);
            }
            case 1 -> {
                int changed3 = (Integer) changed;
                yield CarSpeechPanelKt.restartCarSpeechPanel((Modifier) this.content, this.argument, this.flags, (Composer) invariant, changed3);
            }
            case 0 -> {
                int changed4 = (Integer) changed;
                yield CarSpeechPanelKt.restartCarSpeechPanelAlt((Modifier) this.content, this.argument, this.flags, (Composer) invariant, changed4);
            }
        };
    }
}
