/*
 * Parses the hourly forecast response, a JSON array of objects, into ForecastData items. The list
 * is stored on the fragment and then handed to showHourlyData.
 */
package com.ixbevo.weatheron;

import android.util.Log;

import com.ixbevo.data.ForecastData;
import com.ixbevo.data.ForecastList;
import com.ixbevo.net.ApiResult;
import com.ixbevo.net.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MonitorDataCallback implements ResultCallback {
    final MonitorFragment fragment;

    MonitorDataCallback(MonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(ApiResult result) {
        try {
            JSONArray dataArray = new JSONArray(result.getData());
            ForecastList forecastList = new ForecastList();
            List<ForecastData> hourDataList = new ArrayList<ForecastData>();
            // Each array element is cast to JSONObject. A non-object element throws
            // ClassCastException, which is caught by the generic handler below.
            for (int i=0; i<dataArray.length();++i) {
                ForecastData forecastData = new ForecastData();
                forecastData.parseFromJson((JSONObject) dataArray.get(i));
                hourDataList.add(forecastData);
            }
            // The list is assigned only after every element has parsed, so any failure leaves
            // fragment.hourDataList as it was.
            fragment.hourDataList = hourDataList;
            if (fragment.hourDataList!=null) {
                Log.i("MonitorFragment", fragment.hourDataList.toString());
            }
        } catch (JSONException e)
        {
            Log.e("MonitorFragment", e.toString());
        } catch (Exception e)
        {
            Log.e("MonitorFragment", e.toString());
        }
        // This runs after both success and failure; on failure it shows the previous list, which
        // may be null.
        fragment.showHourlyData(fragment.hourDataList);
    }
}
