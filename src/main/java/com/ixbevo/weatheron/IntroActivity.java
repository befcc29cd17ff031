/*
 * Shows the intro layout, then after 2.5 seconds runs IntroStartTask. launchMainActivity opens
 * LandScapeActivity and finishes the splash, so Back does not return to it.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class IntroActivity extends Activity {

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // The pending task is cleared in onDestroy.
        handler.postDelayed(new IntroStartTask(this), 2500);
    }

    final void launchMainActivity() {
        Intent intent = new Intent(this, LandScapeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its delay opens nothing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
