/*
 * Runnable that calls updateUserInfo on the activity's feedback agent, so the call can be posted
 * to a handler or thread.
 */
package com.ixbevo.weatheron;

class UserInfoUpdateTask implements Runnable {

    final WeatherOnActivity activity;

    UserInfoUpdateTask(WeatherOnActivity weatherOnActivity) {
        this.activity = weatherOnActivity;
    }

    @Override
    public void run() {
        activity.feedbackAgent.updateUserInfo();
    }
}
