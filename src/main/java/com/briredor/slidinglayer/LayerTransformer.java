/*
 * Base for effects applied to a sliding layer. prepare runs once with a type code, then the
 * four-argument transform runs for each offset; by default it forwards to the abstract
 * three-argument form and ignores the type.
 */
package com.briredor.slidinglayer;

import android.view.View;

/**
 * Changes a layer's view as the layer slides; the offsets run from 0 (closed) to 1 (open).
 */
public abstract class LayerTransformer {

    public abstract void transform(View view, float leftOffset, float rightOffset);

    protected void prepare(View view, int type) {
    }

    protected void transform(View view, float leftOffset, float rightOffset, int type) {
        transform(view, leftOffset, rightOffset);
    }
}
