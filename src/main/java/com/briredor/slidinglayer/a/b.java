package com.briredor.slidinglayer.a;

import android.view.View;

public final class b extends com.briredor.slidinglayer.b_2 {
    private static final int a = 10;
    private float c;
    private final float b;

    public b() {
        this(10.0f);
    }

    public b(float maxAngle) {
        this.b = maxAngle;
    }

    @Override
    protected void a(View view, int type) {
        int[] pivot = b(view, type);
        view.setPivotX(pivot[0]);
        view.setPivotY(pivot[1]);
        this.c = ((type == -2 || type == -3) ? -1 : 1) * this.b;
    }

    @Override
    public void a(View view, float leftOffset, float rightOffset) {
    }

    @Override
    protected void a(View view, float leftOffset, float rightOffset, int type) {
        view.setRotation((1.0f - Math.max(leftOffset, rightOffset)) * this.c);
    }

    private int[] b(View view, int type) {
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
