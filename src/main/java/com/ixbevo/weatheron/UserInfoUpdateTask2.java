package com.ixbevo.weatheron;

class UserInfoUpdateTask2 implements Runnable {
    final LandScapeActivity activity;

    UserInfoUpdateTask2(LandScapeActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs updateUserInfo on whichever thread executes this Runnable.
        activity.feedbackAgent.updateUserInfo();
    }

}
