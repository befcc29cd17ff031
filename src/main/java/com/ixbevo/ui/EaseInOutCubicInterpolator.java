/*
 * Maps linear animation progress from 0 to 1 onto an ease-in-out cubic curve that is slow at both
 * ends and fastest at the midpoint.
 */
package com.ixbevo.ui;

import android.animation.TimeInterpolator;

public class EaseInOutCubicInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float i) {
        // Doubling the input splits the range in half. The first half gives 0.5·i³, so 0.25
        // becomes i=0.5 and returns 0.0625. The second half mirrors it, so 0.75 becomes i=-0.5 and
        // returns 0.9375. Inputs 0 and 1 return 0 and 1.
        if ((i *= 2.0F) < 1.0F) {
            return 0.5F * i * i * i;
        }
        else {
            i -= 2.0F;
            return i * (0.5F * i * i) + 1.0F;
        }     
    }
}
