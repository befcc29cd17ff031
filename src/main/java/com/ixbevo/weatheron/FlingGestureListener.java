/*
 * Opens WebActivity when the user flings to the right on HomeFragment across more than 120 dp.
 * Leftward flings are only logged, and fling velocity plays no part.
 */
package com.ixbevo.weatheron;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixbevo.utils.AppUtils;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    final HomeFragment homeFragment;

    FlingGestureListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        try {
            // A positive distance means the finger moved right. Only horizontal travel is
            // measured.
            float dis = e2.getX() - e1.getX();
            // The threshold is converted from dp to pixels, so the swipe needs the same physical
            // length on screens of any density.
            if (dis > AppUtils.dpToPx(homeFragment.getContext(), 120.0f)) {
                Log.d("HomeFragment", "x:" + dis);
                Log.d("HomeFragment", "upper than distance,go to web");
                WebActivity.launch(homeFragment.getContext());
                result = true;
            } else if (dis < 0.0f) {
                Log.i("HomeFragment", "dis:" + dis);
            }
        } catch (Exception e) {
            Log.e("HomeFragment", e.toString());
        }
        return result;
    }
}
