/*
 * Screen that only sets the activity_sensor layout after BaseActivity's own onCreate.
 */
package com.ixbevo.weatheron;

import android.os.Bundle;

public class SensorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor);
    }
}
