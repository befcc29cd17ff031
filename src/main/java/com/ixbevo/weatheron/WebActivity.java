/*
 * Activity started through launch from any Context. onCreate wires the header back view to
 * FinishClickListener, enables JavaScript in the WebView and attaches WebProgressClient. It then
 * loads the URL that AppConfig.apiUrl builds from WEATHER_API and HomeFragment.INDEX_URL.
 */
package com.ixbevo.weatheron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the weather map page full screen; the back view closes it.
 */
public class WebActivity extends Activity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, WebActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById(R.id.header_back).setOnClickListener(new FinishClickListener(this));
        WebView webView = (WebView) findViewById(R.id.webview);
        // WebView starts with JavaScript off, so the page's scripts run only because of this
        // setting.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebProgressClient(this));
        webView.loadUrl(AppConfig.apiUrl(this, AppConfig.WEATHER_API, HomeFragment.INDEX_URL));
    }
}
