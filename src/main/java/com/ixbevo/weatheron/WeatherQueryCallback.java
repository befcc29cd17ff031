/*
 * Fills the home fragment's air-quality views from a JSON result. It reads the aqi number and the
 * station name, maps the number to a level label, and writes the number, the label and a
 * normalized station text to three views. Parse failures are logged and the views keep their
 * earlier text.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.ixbevo.net.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

class WeatherQueryCallback implements com.ixbevo.net.ResultCallback {
    final HomeFragment homeFragment;
    final String url;

    WeatherQueryCallback(HomeFragment homeFragment,String url){
        this.homeFragment = homeFragment;
        this.url = url;
    }

    @Override
    public void onResult(ApiResult result) {
        Log.i("HomeFragment", "request url:" + url);
        Log.i("HomeFragment", "result:" + result.getData());
        try {
            JSONObject json = new JSONObject(result.getData());
            // optInt gives 0 when aqi is missing or not a number, which lands in the lowest band.
            int aqiValue = json.optInt("aqi");
            String station = json.optString("station");
            StringBuilder airBuf = new StringBuilder();
            airBuf.append("空气质量:  ").append(aqiValue);
            // Worked example: aqi 120 fails the 50 and 100 tests and stops at the 150 band; 300 is
            // still in the 300 band, while 301 reaches the last branch.
            String desc = "";
            // Bands are upper-inclusive: 50, 100, 150, 200, 300, and anything above 300.
            if(aqiValue <= 50){
                desc = "优";
                airBuf.append("  " + desc);
            }else if(aqiValue <= 100){
                desc = "良";
                airBuf.append("  " + desc);
            }else if(aqiValue <= 150){
                desc = "轻度污染";
                airBuf.append("  " + desc);
            }else if(aqiValue <= 200){
                desc = "中度污染";
                airBuf.append("  " + desc);
            }else if(aqiValue <= 300){
                desc = "重度污染";
                airBuf.append("  " + desc);
            }else{
                desc = "严重污染";
                airBuf.append("  " + desc);
            }
            homeFragment.airValue.setText("" + aqiValue);
            homeFragment.airDesc.setText(desc);
            // Single quotes are stripped before the station text is shown.
            station = station.replaceAll("'", "");
            // Worked example: the name 'A' becomes A, then gets the prefix and suffix, giving
            // 来自A站; a name that already has them is left unchanged.
            if(!station.contains("来自")){
                station = "来自" + station;
            }
            if(!station.contains("站")){
                station += "站";
            }
            homeFragment.airFrom.setText(station);
        }catch (JSONException e){
            Log.e("HomeFragment", e.toString());
        }catch (Exception e){
            Log.e("HomeFragment", e.toString());
        }
    }

}
