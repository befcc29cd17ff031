package com.briredor.slidinglayer.a;

import android.view.View;

public final class a extends com.briredor.slidinglayer.b_2 {
    private static final int a = 1;
    private final float b;

    public a() {
        this(1.0f);
    }

    public a(float alphaScale) {
        this.b = alphaScale;
    }

    @Override
    public void a(View view, float leftOffset, float rightOffset) {
        view.setAlpha(Math.max(0.0f, Math.min(1.0f, Math.max(leftOffset, rightOffset) * this.b)));
    }
}
