/*
 * ViewPager whose canScroll reports every FixedWebView or FixedRelativeLayout as able to scroll.
 * The pager then leaves horizontal drags over those views to them instead of paging. Other views
 * use ViewPager's default check.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * support for WebView's horizontal scroll.
 */
public class WebviewViewPager extends ViewPager {
    
    public WebviewViewPager(Context context) {
        super(context);
    }
    
    public WebviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean ret = true;
        if (v instanceof FixedWebView) {
            ret = true;
        } else if (v instanceof FixedRelativeLayout) {
            ret = true;
        } else {
            ret = super.canScroll(v, checkV, dx, x, y);
        }
        return ret;
    }
}
