/*
 * Adds nothing to TextView; the constructors only pass through, so it behaves exactly as a
 * TextView.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the reading values and the air-quality lines.
 */
public class MlogTextView extends TextView {

    public MlogTextView(Context context) {
        super(context);
    }

    public MlogTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
