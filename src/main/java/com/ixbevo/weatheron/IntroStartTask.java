/*
 * Runnable that hands control to the intro activity's launchMainActivity when it is run.
 */
package com.ixbevo.weatheron;

class IntroStartTask implements Runnable {
    final IntroActivity activity;

    IntroStartTask(IntroActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.launchMainActivity();
    }
}
