/*
 * Pull-down header for the list. It inflates vw_header into a child that starts at height 0, so
 * nothing shows until setVisibleHeight opens it. Bottom gravity keeps the content against the
 * list's first row as the header grows. setState only stores the state it is given.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.ixbevo.weatheron.R;

public class XHeaderView extends LinearLayout {
    private final int MAX_OFFSET = 180;
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;
    private int state = STATE_NORMAL;
    private boolean loading = false;
    private LinearLayout headerView;
    private Animation rotateUpAnim;
    private Animation rotateDownAnim;
    
    public XHeaderView(Context context) {
        super(context);
        init(context);
    }
    
    public XHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        // Height 0 keeps the header closed until a pull or refresh opens it.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        headerView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.vw_header, null);
        addView(headerView, lp);
        // Anchors the inflated content to the bottom, so a partial pull reveals its lower part
        // first.
        setGravity(Gravity.BOTTOM);
    }
    
    public void setState(int state) {
        // A repeated state returns early without updating the stored state.
        if (state == this.state) {
            if (loading)
                loading = true;
            return;
        }
        
        switch (state) {
            case STATE_NORMAL:
                if (this.state == STATE_READY) {
                }
                if (this.state == STATE_LOADING) {
                }
                break;
            case STATE_READY:
                if (this.state != STATE_READY) {
                }
                break;
            default:
        }
        
        this.state = state;
    }

    public void setVisibleHeight(int height) {
        // Clamps negative heights to 0, so an upward drag while the header is open can close it
        // but never invert it.
        if (height < 0) {
            height = 0;
        }
        
        LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
        lp.height = height;
        headerView.setLayoutParams(lp);
    }
    
    public int getVisibleHeight() {
        // Returns the height from the last layout pass, not the value just set, until layout runs
        // again.
        return headerView.getHeight();
    }
    
}
