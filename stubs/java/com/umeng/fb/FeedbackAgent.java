package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Umeng feedback SDK's agent: keeps what it is asked to switch on, and opens the
 * feedback screen (FeedbackActivity). There is no feedback server here: sync() only notes when it ran.
 */
public class FeedbackAgent {
    private final Context context;
    public boolean audioFeedback;
    public boolean feedbackPush;
    public long lastSync;
    public long userInfoUpdated;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void sync() {
        lastSync = System.currentTimeMillis();
    }

    public void openAudioFeedback() {
        audioFeedback = true;
    }

    public void openFeedbackPush() {
        feedbackPush = true;
    }

    public void updateUserInfo() {
        userInfoUpdated = System.currentTimeMillis();
    }

    public void startFeedbackActivity() {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }
}
