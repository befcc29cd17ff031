package com.briredor.slidinglayer;

import android.view.View;

/**
 * Changes a layer's view as the layer slides; the offsets run from 0 (closed) to 1 (open).
 */
public abstract class b_2 {

    public abstract void a(View view, float leftOffset, float rightOffset);

    protected void a(View view, int type) {
    }

    protected void a(View view, float leftOffset, float rightOffset, int type) {
        a(view, leftOffset, rightOffset);
    }
}
