/*
 * A click listener that calls startLoadMore on the XListView it was built with, whichever view was
 * clicked.
 */
package com.ixbevo.ui;

import android.view.View;

class XListViewFooterClickListener
implements View.OnClickListener {
    final XListView listView;

    XListViewFooterClickListener(XListView xListView) {
        this.listView = xListView;
    }

    @Override
    public void onClick(View view) {
        this.listView.startLoadMore();
    }
}
