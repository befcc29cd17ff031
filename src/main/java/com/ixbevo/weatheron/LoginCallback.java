/*
 * Cloud login callback. On success it logs the user info and starts a firmware update check
 * through the OtaFilesController singleton; on error it only logs.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.ixbevo.data2.OtaFilesController;

class LoginCallback implements PayloadCallback {
    final WeatherOn weatherOn;
    LoginCallback(WeatherOn weatherOn)
    {
        this.weatherOn = weatherOn;
    }
    @Override
    public void success(Object result) {
        handleLogin((ACUserInfo)result);
    }

    public void handleLogin(ACUserInfo result) {
        Log.i("AC: ", "Login success, the user id: " + result.toString());
        OtaFilesController otaFilesController = OtaFilesController.getInstance();
        // setContext is called with the application context before checkForUpdate, and that order
        // is kept on every login.
        otaFilesController.setContext(weatherOn.getApplicationContext());
        otaFilesController.checkForUpdate();
    }

    @Override
    public void error(ACException error) {
        Log.e("AC: ", "login error: " + error.toString());
    }
}
