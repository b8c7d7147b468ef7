package app.alletro.text;

import B0.K_2;

import app.connection.ui.ConnectionUiKt;

import app.ui.setup.SetupScreensKt;

/**
 * Caches the height of one text line and the extra height each further line adds, both measured
 * once with the resolved style.
 */
public final class LineWidthMeasurer {
    public static LineWidthMeasurer lastInstance;
    public final N0.k_2 layoutDirection;
    public final K_2 inputStyle;
    public final N0.b_2 density;
    public final G0.e_2 fontFamilyResolver;
    public final K_2 resolvedStyle;
    public float cachedWidthDelta;
    public float cachedBaseWidth;

    public LineWidthMeasurer(N0.k_2 layoutDirection, K_2 inputStyle, N0.c_2 density, G0.e_2 fontFamilyResolver) {
        this.layoutDirection = layoutDirection;
        this.inputStyle = inputStyle;
        this.density = density;
        this.fontFamilyResolver = fontFamilyResolver;
        this.resolvedStyle = ConnectionUiKt.resolveTextStyle(inputStyle, layoutDirection);
        // NaN means "not measured yet"; the first offsetAt call fills both fields.
        this.cachedBaseWidth = Float.NaN;
        this.cachedWidthDelta = Float.NaN;
    }

    // Measures one- and two-line samples once, then returns the constraints with a minimum
    // height that fits the requested number of lines.
    public final long offsetAt(long j, int i) {
        float f = this.cachedBaseWidth;
        float f2 = this.cachedWidthDelta;
        if (Float.isNaN(f) || Float.isNaN(f2)) {
            String string = MeasureSamples.singleLineSample;
            long c = M0.f_2.c(0, 0, 15);
            f = SetupScreensKt.createTextLayout(string, this.resolvedStyle, c, this.density, this.fontFamilyResolver, null, 1, 96).b();
            String string2 = MeasureSamples.twoLineSample;
            long c2 = M0.f_2.c(0, 0, 15);
            // The increment per line is the two-line result minus the one-line result, so line
            // spacing is included.
            f2 = SetupScreensKt.createTextLayout(string2, this.resolvedStyle, c2, this.density, this.fontFamilyResolver, null, 2, 96).b() - f;
            this.cachedBaseWidth = f;
            this.cachedWidthDelta = f2;
        }
        int i2 = 0;
        if (i != 1) {
            // Example: base 20 and increment 18 for 3 lines gives round(18 * 2 + 20) = 56.
            // Negative results become 0, and anything above N0.a_2.g(j) is cut to it.
            int round = Math.round(f2 * (i - 1) + f);
            if (round >= 0) {
                i2 = round;
            }
            int g = N0.a_2.g(j);
            if (i2 > g) {
                i2 = g;
            }
        } else {
            // A single line takes its value straight from the incoming constraints.
            i2 = N0.a_2.i(j);
        }
        return M0.f_2.b(N0.a_2.j(j), N0.a_2.h(j), i2, N0.a_2.g(j));
    }
}
