/*
 * Swings the layer in from a tilt. prepare sets the pivot and a signed angle from the type. The
 * four-argument transform then rotates the view by the part of the slide still remaining. The
 * three-argument transform does nothing, so only the typed path moves the view.
 */
package com.briredor.slidinglayer.transformer;

import android.view.View;

public final class RotationTransformer extends com.briredor.slidinglayer.LayerTransformer {
    private static final int DEFAULT_MAX_ANGLE = 10;
    private float angle;
    private final float maxAngle;

    public RotationTransformer() {
        this(DEFAULT_MAX_ANGLE);
    }

    public RotationTransformer(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    @Override
    protected void prepare(View view, int type) {
        int[] pivot = pivotFor(view, type);
        view.setPivotX(pivot[0]);
        view.setPivotY(pivot[1]);
        // Types -2 and -3 tilt by -maxAngle; every other type tilts by +maxAngle.
        this.angle = ((type == -2 || type == -3) ? -1 : 1) * this.maxAngle;
    }

    @Override
    public void transform(View view, float leftOffset, float rightOffset) {
    }

    @Override
    protected void transform(View view, float leftOffset, float rightOffset, int type) {
        // Example with the default 10 degrees: offset 0 gives 10, offset 0.5 gives 5, and a fully
        // open layer (offset 1) is upright at 0.
        view.setRotation((1.0f - Math.max(leftOffset, rightOffset)) * this.angle);
    }

    /**
     * The pivot is taken from the measured size, so prepare must run after the view is measured.
     * Unknown types pivot at (0, 0).
     */
    private int[] pivotFor(View view, int type) {
        switch (type) {
            case -4:
                return new int[]{0, view.getMeasuredHeight()};
            case -3:
                return new int[]{0, 0};
            case -2:
                return new int[]{0, view.getMeasuredHeight()};
            case -1:
                return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
            default:
                return new int[]{0, 0};
        }
    }
}
