/*
 * Handles the air-quality API response. It parses the JSON body for an AQI value and a station
 * name, builds a label with a band name and a band colour, and passes both to the owning
 * activity's AQI views. If the body cannot be parsed, the exception is only logged and the views
 * are left as they were.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.ixbevo.net.ApiResult;
import com.ixbevo.net.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

class AirQualityCallback implements ResultCallback {
    final WeatherOnActivity owner;
    final String url;

    AirQualityCallback(WeatherOnActivity owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onResult(ApiResult result) {
        Log.i("WeatherOnActivity", "request url:" + url);
        final String content = result.getData();
        Log.i("WeatherOnActivity", "result:" + content);
        try {
            JSONObject jsonObject = new JSONObject(content);

            // optInt gives 0 when "aqi" is missing or not numeric, so a missing value falls into
            // the first band; optString gives "" for a missing station.
            int aqi = jsonObject.optInt("aqi");
            String station = jsonObject.optString("station");

            StringBuilder sb = new StringBuilder();
            sb.append("空气质量:  ").append(aqi);
            // "空气质量:" is 5 characters, so 5 is the offset just past the colon and index is the end
            // of the number. For aqi 42 the text is 5 + 2 spaces + 2 digits, so index is 9 and the
            // range 5..9 covers the spaces and digits.
            int index = sb.length();
            int color = 0;
            // Each upper bound is inclusive: 50 is the first band and 51 the second, while 100 is
            // the second and 101 the third.
            if (aqi <= 50) {
                color = -5374123;
                sb.append("  优");
            } else if (aqi <= 100) {
                color = -146109;
                sb.append("  良");
            } else if (aqi <= 150) {
                color = -294843;
                sb.append("  轻度污染");
            } else if (aqi <= 200) {
                color = -1554625;
                sb.append("  中度污染");
            } else if (aqi <= 300) {
                color = -3013293;
                sb.append("  重度污染");
            } else {
                color = -8838327;
                sb.append("  严重污染");
            }
            owner.setAqiText(5, index, color, sb.toString());

            owner.aqiLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_radar,0,0,0);
            // Single quotes are stripped from the station name before it is shown.
            owner.aqiLocationView.setText(station.replaceAll("'", ""));
        } catch (JSONException e) {
            Log.e("WeatherOnActivity", e.toString());
        }catch (Exception e) {
            Log.e("WeatherOnActivity", e.toString());
        }
    }
}
