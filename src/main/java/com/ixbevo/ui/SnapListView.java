/*
 * ListView that stretches its top or bottom padding as the user drags past the first or last row,
 * giving a rubber-band look, then steps the padding back on release. The view listens to its own
 * scroll events to know whether it sits at either end and whether it is flinging. The touch
 * handler uses those flags to decide which padding to stretch. The padding captured at
 * construction is the rest value that both the stretch and the spring-back start from. Every touch
 * event is still passed on to ListView, so normal scrolling continues alongside the stretch.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class SnapListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = "SnapListView";
    /**
     * Paddings captured at construction; every stretch adds to them and every spring-back ends at
     * them.
     */
    int paddingLeftSaved = 0;
    int paddingRightSaved = 0;
    int paddingTopSaved = 0;
    int paddingBottomSaved = 0;
    private float touchDownY = 0.0f;
    /**
     * Set by each ACTION_MOVE; on ACTION_UP it selects whether the top or the bottom padding is
     * restored.
     */
    private boolean pullingDown = true;
    private boolean atTop = true;
    private boolean atBottom = false;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so the posted
     * padding steps run there.
     */
    private Handler handler = new Handler();
    
    public SnapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPadding(context);
    }
    
    public SnapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPadding(context);
    }
    
    public SnapListView(Context context) {
        super(context);
        initPadding(context);
    }
    
    private void initPadding(Context context) {
        paddingLeftSaved = this.getPaddingLeft();
        paddingRightSaved = this.getPaddingRight();
        paddingTopSaved = this.getPaddingTop();
        paddingBottomSaved = this.getPaddingBottom();
        
        // The view registers itself, so atTop, atBottom and scrollState follow the list's own
        // scrolling.
        this.setOnScrollListener(this);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        int distance;
        // Grows by 10 ms for each posted step, so the steps run one after another instead of all
        // at once.
        int delay = 0;
        
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN");
                
                touchDownY = y;
                break;
            
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP");
                
                // step the padding back in 10px steps, one every 10ms
                if (pullingDown) {
                    distance = getPaddingTop();
                    // For example, with top padding 35 and a saved value of 0, the steps are 25,
                    // 15, 5 and 0, posted at 10, 20, 30 and 40 ms.
                    while (distance > paddingTopSaved) {
                        distance = Math.max(distance - 10, paddingTopSaved);
                        delay += 10;
                        handler.postDelayed(new PaddingTopRunnable(this, distance), delay);
                    }
                } else {
                    
                    // Mirror of the top case for an upward drag: the bottom padding steps down to
                    // its saved value in 10px steps.
                    distance = getPaddingBottom();
                    while (distance > paddingBottomSaved) {
                        distance = Math.max(distance - 10, paddingBottomSaved);
                        delay += 10;
                        handler.postDelayed(new PaddingBottomRunnable(this, distance), delay);
                    }
                }
                break;
            
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "ACTION_MOVE");
                
                // Padding grows at a third of the finger travel. The cast applies before the
                // division, so a drag of 91.5px gives 91 / 3 = 30.
                int paddingDistance = (int) (ev.getY() - touchDownY) / 3;
                // A zero distance counts as an upward pull.
                pullingDown = (paddingDistance > 0);
                if (pullingDown) {
                    Log.i(TAG, "下拉");
                    
                    if (atTop) {
                        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                            // 飞速滚动的时候，不要弹
                        } else {
                            // The top padding is rebuilt from the saved value on each move.
                            // setSelection(0) keeps the first row pinned under the growing gap.
                            int paddingtop = paddingTopSaved + paddingDistance;
                            this.setPadding(paddingLeftSaved, paddingtop, paddingRightSaved,
                                    paddingBottomSaved);
                            setSelection(0);
                        }
                    }
                } else {
                    
                    Log.i(TAG, "上拉");
                    
                    if (atBottom) {
                        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                            // 飞速滚动的时候，不要弹
                        } else {
                            // paddingDistance is negative here, so subtracting the saved bottom
                            // and negating gives saved plus pull. With a saved value of 10 and a
                            // distance of -20, the padding becomes 30.
                            paddingDistance -= paddingBottomSaved;
                            this.setPadding(paddingLeftSaved, paddingTopSaved, paddingRightSaved,
                                    -paddingDistance);
                            // Scrolls to the end so the last row stays against the growing bottom
                            // gap.
                            setSelection(getCount());
                        }
                    }
                }
                break;
            
            default:
                break;
        }
        
        // The event always reaches ListView as well, so its normal scrolling keeps running during
        // the stretch.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // atTop only checks that the first row is visible, not that it is fully scrolled in. For
        // an empty list, 0 + 0 == 0, so atTop and atBottom are both true.
        if (firstVisibleItem == 0) {
            atTop = true;
        } else {
            atTop = false;
        }
        
        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }
    
}
