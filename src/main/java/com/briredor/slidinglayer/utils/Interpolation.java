/*
 * Piecewise-linear lookup. The three-argument form finds the first cue at or above the offset and
 * blends the values on either side of it. The two-argument form first builds evenly spaced cues
 * for its values.
 */
package com.briredor.slidinglayer.utils;

/**
 * Piecewise linear interpolation of values over an offset.
 */
public final class Interpolation {

    private Interpolation() {
    }

    /** The values are spread evenly over the offsets 0..1. */
    public static float interpolate(float offset, float[] values) {
        float[] cues = new float[values.length];
        for (int i = 0; i < cues.length; i++) {
            // Example for three values: the cues are 0, 0.5 and 1.
            cues[i] = (float) i / (cues.length - 1);
        }
        return interpolate(offset, cues, values);
    }

    /** values[i] holds at cues[i] (ascending); outside the cues the end values hold. */
    public static float interpolate(float offset, float[] cues, float[] values) {
        // cues must be non-empty and no longer than values, because both arrays are indexed in
        // step.
        if (offset <= cues[0]) {
            return values[0];
        }
        for (int i = 1; i < cues.length; i++) {
            if (offset <= cues[i]) {
                // Example: cues {0, 1}, values {0.9, 1} and offset 0.25 give 0.9 + 0.1 * 0.25 =
                // 0.925.
                return values[i - 1] + (values[i] - values[i - 1]) * (offset - cues[i - 1]) / (cues[i] - cues[i - 1]);
            }
        }
        return values[values.length - 1];
    }
}
