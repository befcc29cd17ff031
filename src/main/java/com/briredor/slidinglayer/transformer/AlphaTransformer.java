/*
 * Fades the layer with the slide: alpha is the larger of the two offsets times alphaScale, clamped
 * to 0..1.
 */
package com.briredor.slidinglayer.transformer;

import android.view.View;

public final class AlphaTransformer extends com.briredor.slidinglayer.LayerTransformer {
    private static final int DEFAULT_ALPHA_SCALE = 1;
    private final float alphaScale;

    public AlphaTransformer() {
        this(DEFAULT_ALPHA_SCALE);
    }

    public AlphaTransformer(float alphaScale) {
        this.alphaScale = alphaScale;
    }

    @Override
    public void transform(View view, float leftOffset, float rightOffset) {
        // Example with alphaScale 2: offsets 0.3 and 0 give alpha 0.6, and an offset of 0.7 gives
        // 1.4, which is clamped to 1.
        view.setAlpha(Math.max(0.0f, Math.min(1.0f, Math.max(leftOffset, rightOffset) * this.alphaScale)));
    }
}
