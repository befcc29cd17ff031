package com.briredor.slidinglayer.a;

import android.view.View;

public final class c extends com.briredor.slidinglayer.b_2 {
    private float[] b;
    private float[] c;
    private final float[] a = new float[]{0.7f, 0.9f, 1.0f};

    @Override
    protected void a(View view, int type) {
        float[] offsets = a(-4.75f, type);
        this.b = new float[]{0.0f, offsets[0], 0.0f};
        this.c = new float[]{0.0f, offsets[1], 0.0f};
        int[] pivot = b(view, type);
        view.setPivotX(pivot[0]);
        view.setPivotY(pivot[1]);
    }

    @Override
    public void a(View view, float leftOffset, float rightOffset) {
    }

    @Override
    protected void a(View view, float leftOffset, float rightOffset, int type) {
        float offset = Math.max(leftOffset, rightOffset);
        float scale = com.briredor.slidinglayer.b.a.b(offset, new float[]{0.9f, 1.0f});
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setRotationX(com.briredor.slidinglayer.b.a.a(offset, this.a, this.b));
        view.setRotationY(com.briredor.slidinglayer.b.a.a(offset, this.a, this.c));
    }

    private float[] a(float angle, int type) {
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

    private int[] b(View view, int type) {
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
