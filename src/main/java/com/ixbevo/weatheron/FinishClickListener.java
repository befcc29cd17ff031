/*
 * View click handler that finishes the WebActivity it was built with.
 */
package com.ixbevo.weatheron;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    final WebActivity webActivity;

    FinishClickListener(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onClick(View view) {
        webActivity.finish();
    }
}
