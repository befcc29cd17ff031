/*
 * Tilts and scales the layer in 3D as it slides. prepare picks, from the type, a tilt of 4.75
 * degrees about X or Y with a sign and a pivot, and stores the tilt as the middle of three
 * keyframes. The four-argument transform scales the view from 0.9 to 1 across the slide and
 * interpolates the tilt through those keyframes. The three-argument transform does nothing, and
 * prepare must run before transform, because the keyframe arrays start null.
 */
package com.briredor.slidinglayer.transformer;

import android.view.View;

public final class SlideTransformer3D extends com.briredor.slidinglayer.LayerTransformer {
    private float[] rotationsX;
    private float[] rotationsY;
    /**
     * Keyframe offsets for the tilt: it stays 0 up to 0.7, peaks at 0.9 and is back to 0 at 1.
     */
    private final float[] cues = new float[]{0.7f, 0.9f, 1.0f};

    @Override
    protected void prepare(View view, int type) {
        float[] offsets = anglesFor(-4.75f, type);
        // The tilt is only in the middle keyframe, so the view is flat when fully closed and when
        // fully open.
        this.rotationsX = new float[]{0.0f, offsets[0], 0.0f};
        this.rotationsY = new float[]{0.0f, offsets[1], 0.0f};
        int[] pivot = pivotFor(view, type);
        view.setPivotX(pivot[0]);
        view.setPivotY(pivot[1]);
    }

    @Override
    public void transform(View view, float leftOffset, float rightOffset) {
    }

    @Override
    protected void transform(View view, float leftOffset, float rightOffset, int type) {
        float offset = Math.max(leftOffset, rightOffset);
        // Two values are spread evenly over 0..1, so offset 0.5 gives scale 0.95.
        float scale = com.briredor.slidinglayer.utils.Interpolation.interpolate(offset, new float[]{0.9f, 1.0f});
        view.setScaleX(scale);
        view.setScaleY(scale);
        // Example with a peak of -4.75: offset 0.8 lies halfway between 0.7 and 0.9, giving
        // -2.375.
        view.setRotationX(com.briredor.slidinglayer.utils.Interpolation.interpolate(offset, this.cues, this.rotationsX));
        view.setRotationY(com.briredor.slidinglayer.utils.Interpolation.interpolate(offset, this.cues, this.rotationsY));
    }

    /**
     * Types -4 and -3 tilt about X, and -2 and -1 about Y, with opposite signs within each pair.
     * Any other type gives no tilt.
     */
    private float[] anglesFor(float angle, int type) {
        switch (type) {
            case -4:
                return new float[]{angle, 0.0f};
            case -3:
                return new float[]{-angle, 0.0f};
            case -2:
                return new float[]{0.0f, angle};
            case -1:
                return new float[]{0.0f, -angle};
            default:
                return new float[]{0.0f, 0.0f};
        }
    }

    /**
     * The pivot uses the measured size, so prepare needs a measured view. The X-tilt types pivot
     * at half the width, and the Y-tilt types at half the height.
     */
    private int[] pivotFor(View view, int type) {
        switch (type) {
            case -4:
                return new int[]{view.getMeasuredWidth() / 2, view.getMeasuredHeight()};
            case -3:
                return new int[]{view.getMeasuredWidth() / 2, 0};
            case -2:
                return new int[]{0, view.getMeasuredHeight() / 2};
            case -1:
                return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight() / 2};
            default:
                return new int[]{0, 0};
        }
    }
}
