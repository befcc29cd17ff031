package com.ixbevo.ui;

/**
 * Sets a SnapListView's bottom padding to a fixed value and restores the other three sides from
 * the list's saved padding fields.
 */
class PaddingBottomRunnable
implements Runnable {
    final SnapListView listView;
    final int paddingBottom;

    PaddingBottomRunnable(SnapListView snapListView, int paddingBottom) {
        this.listView = snapListView;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public void run() {
        this.listView.setPadding(this.listView.paddingLeftSaved, this.listView.paddingTopSaved, this.listView.paddingRightSaved, this.paddingBottom);
    }
}
