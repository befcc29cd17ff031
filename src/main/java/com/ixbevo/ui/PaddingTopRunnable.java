package com.ixbevo.ui;

/**
 * Sets a SnapListView's top padding to a fixed value and restores the other three sides from the
 * list's saved padding fields.
 */
class PaddingTopRunnable
implements Runnable {
    final SnapListView listView;
    final int paddingTop;

    PaddingTopRunnable(SnapListView snapListView, int paddingTop) {
        this.listView = snapListView;
        this.paddingTop = paddingTop;
    }

    @Override
    public void run() {
        this.listView.setPadding(this.listView.paddingLeftSaved, this.paddingTop, this.listView.paddingRightSaved, this.listView.paddingBottomSaved);
    }
}
