/*
 * Runnable that moves the title view to its own currentPos by calling moveToPos with both boolean
 * arguments set to false.
 */
package com.ixbevo.ui;

class PositionUpdateTask implements Runnable {
    final DetailTitleView titleView;
    
    PositionUpdateTask(DetailTitleView ttv) {
        titleView = ttv;
    }
    

    @Override
    public void run() {
        titleView.moveToPos(titleView.currentPos, false, false);
    }
}
