/*
 * A DrawerLayout.DrawerListener whose slide, open, close and state-change callbacks all have empty
 * bodies. A drawer it is attached to behaves as if no listener were set. The constructor only
 * stores the given Activity.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * The settings drawer's listener on the home screens; the screens act on their own clicks, so
 * the drawer's moves need nothing here.
 */
class DrawerStateListener implements DrawerLayout.DrawerListener {
    final Activity activity;

    DrawerStateListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    /**
     * newState is one of DrawerLayout's STATE_IDLE, STATE_DRAGGING or STATE_SETTLING, and it is
     * ignored here.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
