/*
 * Adds no behaviour to RelativeLayout; only its class differs, so other code can single out this
 * layout by type.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout whose drags WebviewViewPager does not take for page swipes.
 */
public class FixedRelativeLayout extends RelativeLayout {

    public FixedRelativeLayout(Context context) {
        super(context);
    }

    public FixedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
