package app.alletro.text;

import a2.s_2;

public abstract class MeasureSamples {
    public static final String singleLineSample;
    public static final String twoLineSample;

    static {
        // The two-line sample is this same text joined by a newline, so the two samples differ
        // only by the extra line.
        String sample = s_2.h0(10, "H");
        singleLineSample = sample;
        twoLineSample = sample + "\n" + sample;
    }
}
