/*
 * OkHttp interceptor that estimates the offset between the local clock and the server clock from
 * each response's Date header, and saves it through AppUtils. The response itself passes through
 * untouched.
 */
package com.ixbevo.weatheron;

import com.ixbevo.utils.AppUtils;

import java.io.IOException;
import java.util.Date;

class DateSyncInterceptor implements com.squareup.okhttp.Interceptor {
    final WeatherOn weatherOn;

    DateSyncInterceptor(WeatherOn weatherOn) {
        this.weatherOn = weatherOn;
    }

    @Override
    public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
        long requestTime = System.currentTimeMillis();
        com.squareup.okhttp.Request request = chain.request();
        com.squareup.okhttp.Response response = chain.proceed(request);
        try {
            long responseTime = System.currentTimeMillis();
            String responseDateHeader = response.header("Date");
            Date responseDate = new Date(responseDateHeader);
            // The header time is assumed to be stamped halfway through the round trip. With a
            // request at 1000 ms, a response at 1400 ms and a header time of 5000 ms, serverTime
            // is 5200 and delta is 5200 − 1400 = 3800.
            long serverTime = responseDate.getTime() + (responseTime - requestTime) / 2;
            long delta = serverTime - responseTime;
            AppUtils.saveServerTimeDelta(weatherOn.getApplicationContext(), delta);

        } catch (Exception e) {
            // a missing or unparsable Date header leaves the time delta unchanged
        }
        // The response is returned whether or not the delta could be computed.
        return response;
    }
}
