/*
 * Adds no behaviour to WebView; its distinct class lets other code recognise this web view by
 * type.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The map page's web view; WebviewViewPager leaves horizontal drags on it to the page.
 */
public class FixedWebView extends WebView {

    public FixedWebView(Context context) {
        super(context);
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
