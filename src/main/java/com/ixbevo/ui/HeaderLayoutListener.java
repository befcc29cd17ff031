/*
 * Used once: onGlobalLayout copies the header's laid-out height into the XListView's
 * refreshHeight.
 */
package com.ixbevo.ui;

import android.view.ViewTreeObserver;

/**
 * Takes the header's height as the refresh height once the list is laid out, then removes itself.
 */
class HeaderLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final XListView listView;

    HeaderLayoutListener(XListView listView) {
        this.listView = listView;
    }

    @Override
    public void onGlobalLayout() {
        listView.refreshHeight = listView.headerView.getHeight();
        // Removing itself at once keeps refreshHeight at the first laid-out height; later layouts
        // don't change it.
        listView.headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
