/*
 * Drives the device light over Bluetooth from touches on the ripple view. On a press in the middle
 * band it may first open the bind screen, fetches the service if needed, asks for faster
 * connection parameters and switches the light on. Releases switch it off and time how long the
 * hurried interval has lasted, posting what 31 to the activity handler once 30 s have passed. The
 * steps share static flags on BluetoothLeService: isLightDuration, isConnIntervalHurry and
 * connStartTime.
 */
package com.ixbevo.weatheron;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixbevo.utils.BluetoothLeService;

/**
 * Touch handler for the ripple view. A qualifying press sends switchLight(true), and every
 * release sends switchLight(false).
 */
class RippleTouchListener implements View.OnTouchListener{
    /**
     * Supplies the status text, the cached service and the activity whose handler gets what 31.
     */
    final HomeFragment homeFragment;

    RippleTouchListener(HomeFragment homeFragment){
        this.homeFragment = homeFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on any other view are left alone and return false.
        if(v.getId() == R.id.ripple){
            // Worked example: left 0 and width 1000 with x 500 gives 0.5, which is inside the
            // band; x 400 gives exactly 0.4 and fails the strict test.
            double offset = (double) (event.getX() - v.getLeft()) / (double) (v.getWidth());
            // only a press in the middle fifth of the view switches the light on
            if (0.4 < offset && offset < 0.6) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        Log.e("HomeFragment", "ACTION_DOWN");
                        // If the status text reads as not bound, the device manager screen opens,
                        // but the code still goes on to check for a connected target.
                        if(homeFragment.deviceStateText.getText().toString().equals(homeFragment.getString(R.string.bm_not_bind))){
                            Intent intent = new Intent(homeFragment.getActivity(), BleManActivity.class);
                            homeFragment.startActivity(intent);
                        }
                        // The service is fetched lazily; the null check below covers the case
                        // where no instance is available yet.
                        if(homeFragment.bleService == null){
                            homeFragment.bleService = BluetoothLeService.getInstance();
                        }
                        if(homeFragment.bleService != null &&
                                homeFragment.bleService.isTargetConnected()){
                            Log.i("HomeFragment", "ACTION_DOWN|BluetoothLeService.isLightDuration|" + BluetoothLeService.isLightDuration);
                            // No light command is being written: faster connection parameters
                            // are requested once, then the light is switched on. Returning false
                            // lets the view's own touch handling run.
                            if(!BluetoothLeService.isLightDuration){
                                // String literals are interned, so every synchronized block in
                                // this class locks the same object, and a press and a release
                                // cannot interleave their service calls here.
                                synchronized ("synchronize"){
                                    if(!BluetoothLeService.isConnIntervalHurry){
                                        homeFragment.bleService.applyConnParams(true);
                                    }
                                    homeFragment.bleService.switchLight(true);
                                }
                                return false;
                            }
                            // A light command is already running, so the press is consumed without
                            // sending another switchLight(true).
                            return true;
                        }
                        return false;
                    // CANCEL and UP fall through on purpose, logging each label in turn, so all
                    // three actions share the release code below.
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("HomeFragment", "ACTION_CANCEL");
                    case MotionEvent.ACTION_UP:
                        Log.e("HomeFragment", "ACTION_UP");
                    case MotionEvent.ACTION_OUTSIDE:
                        Log.e("HomeFragment", "ACTION_OUTSIDE");
                        // With no connected target nothing is sent, and the release just logs and
                        // returns false.
                        if(homeFragment.bleService != null &&
                                homeFragment.bleService.isTargetConnected()){
                            synchronized ("synchronize"){
                                homeFragment.bleService.switchLight(false);
                                Log.i("HomeFragment", "ACTION_UP BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry);
                                // Time is only tracked while fast parameters are in force.
                                if(BluetoothLeService.isConnIntervalHurry){
                                    long curL = System.currentTimeMillis();
                                    Log.i("HomeFragment", "ACTION_UP BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry
                                            + "|current|" + curL + "|BluetoothLeService.curLigthTime|" + BluetoothLeService.connStartTime);
                                    // Worked example: the first release finds connStartTime 0 and
                                    // stores the current time; a release 10 s later is under 30000
                                    // ms and moves the mark forward; a release 30 s or more after
                                    // the last mark posts what 31 instead.
                                    if(BluetoothLeService.connStartTime != 0 && curL - BluetoothLeService.connStartTime >= 30*1000){

                                        homeFragment.activity.handler.sendEmptyMessage(31);
                                    }else{
                                        // Each release under 30 s moves the mark, so the 30 s
                                        // count runs from the most recent mark rather than from
                                        // the first press.
                                        BluetoothLeService.connStartTime = curL;
                                    }
                                    Log.i("HomeFragment", "ACTION_UP BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry
                                            + "|current|" + curL + "|BluetoothLeService.curLigthTime|" + BluetoothLeService.connStartTime);
                                }
                            }
                        }
                        Log.i("HomeFragment", "ACTION_UP time|" + System.currentTimeMillis());
                        return false;
                }
            }else{
                // Outside the middle band a press is ignored, but releases still end the request.
                // A finger that pressed in the middle and slid out still sends
                // switchLight(false).
                switch (event.getAction()){
                    // Same fall-through as in the middle band: all three release actions end in
                    // the same block.
                    case MotionEvent.ACTION_CANCEL:
                        Log.e("HomeFragment", "ACTION_CANCEL");
                    case MotionEvent.ACTION_UP:
                        Log.e("HomeFragment", "ACTION_UP");
                    case MotionEvent.ACTION_OUTSIDE:
                        Log.e("HomeFragment", "ACTION_OUTSIDE");
                        if(homeFragment.bleService != null &&
                                homeFragment.bleService.isTargetConnected()){
                            synchronized ("synchronize"){
                                homeFragment.bleService.switchLight(false);
                                Log.i("HomeFragment", "ACTION_UP BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry);
                                if(BluetoothLeService.isConnIntervalHurry){
                                    long curL = System.currentTimeMillis();
                                    Log.i("HomeFragment", "ACTION_UP BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry
                                            + "|current|" + curL + "|BluetoothLeService.curLigthTime|" + BluetoothLeService.connStartTime);
                                    if(BluetoothLeService.connStartTime != 0 && curL - BluetoothLeService.connStartTime >= 30*1000){

                                        homeFragment.activity.handler.sendEmptyMessage(31);
                                    }else{
                                        BluetoothLeService.connStartTime = curL;
                                    }
                                    Log.i("HomeFragment", "ACTION_UP BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry
                                            + "|current|" + curL + "|BluetoothLeService.curLigthTime|" + BluetoothLeService.connStartTime);
                                }
                            }
                        }
                        Log.i("HomeFragment", "ACTION_UP time|" + System.currentTimeMillis());
                        return false;
                }
            }
        }

        // Reached for other views and for actions without a case, such as ACTION_MOVE or a press
        // outside the band.
        return false;
    }
}
