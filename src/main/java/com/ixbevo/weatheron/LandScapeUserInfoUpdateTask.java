/*
 * Runnable holding a LandScapeActivity whose only job is to call the activity's
 * feedbackAgent.updateUserInfo when something runs it.
 */
package com.ixbevo.weatheron;

class LandScapeUserInfoUpdateTask implements Runnable {
    final LandScapeActivity activity;

    LandScapeUserInfoUpdateTask(LandScapeActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs updateUserInfo on whichever thread executes this Runnable.
        activity.feedbackAgent.updateUserInfo();
    }

}
