/*
 * Cloud send callback that only logs: success ignores the ACMsg content, and an error logs the
 * exception with no retry.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;

class WeatherOnSendCallback implements PayloadCallback {
    final WeatherOn weatherOn;

    WeatherOnSendCallback(WeatherOn weatherOn) {
        this.weatherOn = weatherOn;
    }

    @Override
    public void success(Object result) {
        // The payload is cast to ACMsg; a payload of any other type would throw ClassCastException
        // here.
        handleResult((ACMsg) result);
    }

    public void handleResult(ACMsg result) {
        Log.i("MlogWeatherOn", "Send success!");
    }

    @Override
    public void error(ACException error) {
        Log.e("MlogWeatherOn", "Send failed, error:" + error.toString());
    }
}
