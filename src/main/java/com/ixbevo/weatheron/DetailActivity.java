/*
 * Shows weather detail for one of four show types, with a city and description header taken from
 * the intent extras that startDetail writes. onCreate builds a DetailFragment with arguments for
 * the show type and adds it to the container. The share button posts DetailShareTask after a short
 * delay. captureLayout returns a drawing-cache bitmap of the content layout. An Otto
 * HistoryDoneEvent clears the fragment's static results and restarts its computation.
 */
package com.ixbevo.weatheron;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ixbevo.model.HistoryDoneEvent;
import com.ixbevo.utils.ScreenShareHelper;
import com.zhy.android.percent.support.PercentLinearLayout;

public class DetailActivity extends BaseActivity implements View.OnClickListener {

    private PercentLinearLayout contentLayout;

    private static final String TAG = "DetailActivity";
    private static final boolean DEBUG = true;

    /**
     * Extra keys that startDetail writes and onCreate reads.
     */
    public static final String EXTRA_CITY = "PARAM_CITY";
    public static final String EXTRA_DESC = "PARAM_DESC";
    public static final String EXTRA_SHOW_TYPE = "PARAM_SHOW_YTPE";

    private DetailFragment detailFragment;
    private TextView cityView;
    private TextView descView;

    ScreenShareHelper screenHelper;
    private Handler handler = new Handler();
    private int showType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        screenHelper = new ScreenShareHelper(this);

        cityView = (TextView) findViewById(R.id.home_location);
        descView = (TextView) findViewById(R.id.home_location_desc);

        findViewById(R.id.home_share).setOnClickListener(this);
        findViewById(R.id.home_set).setOnClickListener(this);

        // A missing show type defaults to 0.
        showType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
        String city = getIntent().getStringExtra(EXTRA_CITY);
        String desc = getIntent().getStringExtra(EXTRA_DESC);
        cityView.setText(city);
        descView.setText(desc);

        detailFragment = new DetailFragment();
        // Only types 0 to 3 set arguments; any other value leaves the fragment with no arguments.
        switch (showType) {
            case 0:
                detailFragment.setArguments(DetailFragment.newInstance(0));
                break;
            case 1:
                detailFragment.setArguments(DetailFragment.newInstance(1));
                break;
            case 2:
                detailFragment.setArguments(DetailFragment.newInstance(2));
                break;
            case 3:
                detailFragment.setArguments(DetailFragment.newInstance(3));
                break;
        }

        // A missing network only shows a toast; the fragment is still added.
        if (!checkNetwork()) {
            showToast(getString(R.string.network_not_connected));
        }

        getSupportFragmentManager().beginTransaction().add(R.id.container, detailFragment).commit();
    }

    public static void startDetail(Context from, int showType, String city, String desc) {
        Intent intent = new Intent(from, DetailActivity.class);
        intent.putExtra(EXTRA_SHOW_TYPE, showType);
        intent.putExtra(EXTRA_CITY, city);
        intent.putExtra(EXTRA_DESC, desc);
        from.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_share:
                // Runs the share task 200 ms after the tap rather than immediately.
                handler.postDelayed(new DetailShareTask(this), 200);
                break;
            case R.id.home_set:
                finish();
                break;
        }
    }

    final Bitmap captureLayout() {
        // Looks up the layout once and enables its drawing cache on that first call; later calls
        // reuse it.
        if (contentLayout == null) {
            contentLayout = (PercentLinearLayout) findViewById(R.id.land_parent);
            contentLayout.setDrawingCacheEnabled(true);
        }
        // Rebuilds the cache on every call, so each capture reflects the current content; the
        // bitmap returned is the view's cache.
        contentLayout.buildDrawingCache();
        contentLayout.invalidate();
        return contentLayout.getDrawingCache();
    }

    @com.squareup.otto.Subscribe
    public void onHistoryDoneEvent(HistoryDoneEvent event) {
        Log.i(TAG, "onHistoryDoneEvent");
        if (detailFragment != null) {
            // Empties the static results list before recomputing, so results from the last run are
            // not mixed with the new ones.
            DetailFragment.results.clear();
            detailFragment.startComputing();
        }
    }
}
