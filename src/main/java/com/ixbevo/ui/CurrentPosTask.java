/*
 * Runnable that re-applies the title view's own currentPos through setCurrentPos, with false as
 * its second argument.
 */
package com.ixbevo.ui;

class CurrentPosTask implements Runnable {
    final DetailTitleView titleView;
    
    CurrentPosTask(DetailTitleView ttv) {
        titleView = ttv;
    }
    

    @Override
    public void run() {
        titleView.setCurrentPos(titleView.currentPos, false);
    }

}
