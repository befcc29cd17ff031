/*
 * Parses the forecast API response into DetailFragment.summaries as a list of ForecastData. It
 * then starts a new ComputeThread to process that list, or only shows progress if a thread is
 * still computing. Malformed JSON is logged and reported in a short toast, but only while the
 * fragment still has a context.
 */
package com.ixbevo.weatheron;

import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixbevo.net.ApiResult;
import com.ixbevo.net.ResultCallback;

class DetailResponseCallback implements ResultCallback {

    final DetailFragment detailFragment;

    DetailResponseCallback(DetailFragment detailFragment) {
        this.detailFragment = detailFragment;
    }

    @Override
    public void onResult(ApiResult apiResult) {
        Gson gson = new Gson();
        try {
            // The type token keeps the element type, so Gson builds ForecastData objects instead
            // of generic maps.
            detailFragment.summaries = gson.fromJson(apiResult.getData(), new ListTypeToken(this).getType());
            if (detailFragment.computeThread == null || !detailFragment.computeThread.isComputing()) {
                detailFragment.computeThread = null;
                // A Java thread can be started only once, so a new ComputeThread is created for
                // each response.
                detailFragment.computeThread = detailFragment.new ComputeThread();
                detailFragment.computeThread.start();
            } else {
                detailFragment.showProgress();
            }
        } catch (JsonSyntaxException e) {
            Log.e("DetailFragment", e.toString());
            if (detailFragment.getContext() != null) {
                Toast.makeText(detailFragment.getContext(), "抱歉数据加载出错", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
