/*
 * Footer wrapper for the list. It inflates vw_footer into itself and exposes the inflated view's
 * bottom margin, which XListView grows and shrinks as the pull-up distance. hideContent and
 * showContent collapse the footer or restore its wrap-content height. setState only records the
 * new state.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevo.weatheron.R;

public class XFooterView extends LinearLayout {
    private static final String TAG = "XFooterView";
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;
    private final int MAX_OFFSET = 180;
    
    private ImageView sceneImage;
    private View footerView;
    /**
     * The last state passed to setState; setState stores it without changing any view.
     */
    private int state = STATE_NORMAL;
    
    public XFooterView(Context context) {
        super(context);
        init(context);
    }
    
    public XFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        // Inflating with a null root drops the layout params from the XML root, so params are set
        // explicitly on the next line.
        footerView = LayoutInflater.from(context).inflate(R.layout.vw_footer, null);
        footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        sceneImage = (ImageView) footerView.findViewById(R.id.scene_top);
        
        addView(footerView);
    }
    
    public void setState(int state) {
        // A repeated state returns early and leaves the stored state unchanged.
        if (state == this.state) {
            return;
        }
        
        switch (state) {
            case STATE_READY:
                if (this.state != STATE_READY) {
                }
                break;
            
            default:
                break;
        }
        
        this.state = state;
    }
    
    public void setBottomMargin(int height) {
        // Negative heights are ignored and the previous margin stays. This also absorbs pushes
        // below zero during a drag.
        if (height < 0) {
            return;
        }
        
        // The cast relies on the LinearLayout params assigned to footerView in init.
        LayoutParams lp = (LayoutParams) footerView.getLayoutParams();
        lp.bottomMargin = height;
        footerView.setLayoutParams(lp);
    }
    
    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) footerView.getLayoutParams();
        return lp.bottomMargin;
    }
    
    /** normal status */
    public void onNormal() {
        
    }
    
    /** ready to load more */
    public void onReady() {
        
    }
    
    /** hide footer when pull load is disabled */
    public void hideContent() {
        LayoutParams lp = (LayoutParams) footerView.getLayoutParams();
        // A height of 0 collapses the footer row without removing it; showContent sets
        // wrap-content again.
        lp.height = 0;
        footerView.setLayoutParams(lp);
    }
    
    /** show footer when enable pull load more */
    public void showContent() {
        LayoutParams lp = (LayoutParams) footerView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        footerView.setLayoutParams(lp);
    }
    
}
