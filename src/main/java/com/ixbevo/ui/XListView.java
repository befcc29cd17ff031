/*
 * ListView with a pull-to-refresh header and a pull-up load-more footer. Drags at the top grow the
 * header's height, and drags at the bottom grow the footer's bottom margin, both at 1/1.8 of the
 * finger travel. On release, the pull distance decides whether RefreshListener.onRefresh or
 * onLoadMore is called. A Scroller then animates the header or footer back, and computeScroll
 * applies each step to whichever one scrollTarget names. The list is its own scroll listener and
 * forwards events to the listener passed to setOnScrollListener. Callers end a refresh or load
 * with stopRefresh or stopLoadMore.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.ixbevo.utils.AppUtils;
import com.ixbevo.weatheron.R;

public class XListView extends ListView implements AbsListView.OnScrollListener {
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;

    XHeaderView headerView;
    private XFooterView footerView;
    private ImageView footerImage;
    private LinearLayout footerContainer;

    /**
     * This class only reads it; it is the header height at which a refresh triggers and where a
     * refreshing header settles.
     */
    int refreshHeight;// header total height;
    /**
     * Footer margin in pixels past which a release starts loading more, set from 140dp in init.
     */
    private int pullThreshold;
    /**
     * Dampens pulls: a 90px finger move changes the header or footer by 50px.
     */
    private static final float OFFSET_RATIO = 1.8f;

    private static final String TAG = "XListView";
    /**
     * -1 means no reference point; onTouchEvent resets it on release or cancel and seeds it from
     * the next event.
     */
    private float lastY = -1;
    private static final int SCROLL_DURATION = 400;
    private Scroller scroller;// used for scroll back

    /**
     * 0 makes computeScroll drive the header height; 1 makes it drive the footer margin.
     */
    private int scrollTarget;

    private OnScrollListener outerScrollListener;

    /**
     * Taken from onScroll, so it includes the header and footer rows; the footer checks compare it
     * with the last visible position.
     */
    private int totalItemCount;

    private boolean footerAdded = false;

    private boolean pullRefreshEnabled = true;

    private RefreshListener listener;
    private boolean refreshing = false;
    private boolean loadMoreEnabled = true;
    private boolean autoLoadEnabled = false;

    private boolean loadingMore = false;

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        pullThreshold = AppUtils.dpToPx(context, 140.0F);
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Calls super directly because this class's setOnScrollListener override only stores the
        // outer listener.
        super.setOnScrollListener(this);

        // header view
        headerView = new XHeaderView(context);
        addHeaderView(headerView);

        // footer view
        footerView = new XFooterView(context);
        // Finds the footer's scene_top image so its alpha can follow the pull distance.
        footerImage = (ImageView) footerView.findViewById(R.id.scene_top);
        footerContainer = new LinearLayout(context);
        LinearLayout.LayoutParams lp_footer = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp_footer.gravity = Gravity.CENTER;
        footerContainer.addView(footerView, lp_footer);

        // listen for header layout
        final ViewTreeObserver observer = headerView.getViewTreeObserver();
        if (observer != null) {
            // The listener gets this list, so it can act on the header once layout is done.
            observer.addOnGlobalLayoutListener(new HeaderLayoutListener(this));
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer container is added only once, even if setAdapter is called again with another
        // adapter.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerContainer);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        // INVISIBLE keeps the header's space. The flag also gates the release check and
        // invokeRefresh.
        headerView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        loadMoreEnabled = enable;

        // When disabled, the footer collapses and loses its click listener. When enabled, it is
        // restored with a listener that can start loading more.
        if (!loadMoreEnabled) {
            footerView.setBottomMargin(0);
            footerView.hideContent();
            footerView.setPadding(0, 0, 0, 0);
            footerView.setOnClickListener(null);
        } else {
            loadingMore = false;
            footerView.setPadding(0, 0, 0, 0);
            footerView.showContent();
            footerView.setState(XFooterView.STATE_NORMAL);
            footerView.setOnClickListener(new XListViewFooterClickListener(this));
        }
    }

    public void setAutoLoadEnable(boolean enable) {
        autoLoadEnabled = enable;
    }

    public void stopRefresh() {
        // Only acts while refreshing. With the flag cleared, resetHeaderHeight animates the header
        // fully closed.
        if (refreshing) {
            refreshing = false;
            resetHeaderHeight();
        }
    }

    /**
     * Package-private so the footer click listener can start a load; it sets loadingMore before
     * notifying, so auto-load will not start it again.
     */
    final void startLoadMore() {
        loadingMore = true;
        footerView.setState(XFooterView.STATE_LOADING);
        invokeLoadMore();
    }

    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            footerView.setState(XFooterView.STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
    }

    public void setXListViewListener(RefreshListener l) {
        listener = l;
    }

    public void triggerRefresh() {
        // Refresh started from code: it opens the header to refreshHeight and enters the loading
        // state. The listener is only called if pull refresh is enabled.
        headerView.setVisibleHeight(refreshHeight);
        if (pullRefreshEnabled && !refreshing) {
            if (headerView.getVisibleHeight() > refreshHeight) {
                headerView.setState(XHeaderView.STATE_READY);
            } else {
                headerView.setState(XHeaderView.STATE_NORMAL);
            }
        }
        refreshing = true;
        headerView.setState(XHeaderView.STATE_LOADING);
        invokeRefresh();
    }

    private void notifyScroll() {
        // Only an outer listener that implements ScrollCallback gets these per-move and
        // per-animation-step calls.
        if (outerScrollListener instanceof ScrollCallback) {
            ((ScrollCallback) outerScrollListener).onScrolled(this);
        }
    }

    private void updateHeaderHeight(float delta) {
        // Adds the dampened delta to the current height; XHeaderView clamps results below 0. Past
        // refreshHeight the state becomes ready, otherwise normal.
        headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
        if (pullRefreshEnabled && !refreshing) {
            if (headerView.getVisibleHeight() > refreshHeight) {
                headerView.setState(XHeaderView.STATE_READY);
            } else {
                headerView.setState(XHeaderView.STATE_NORMAL);
            }
        }

        // scroll to top each time
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = headerView.getVisibleHeight();
        // Nothing to animate when the header is already closed.
        if (height == 0) {
            return;
        }

        // refreshing and header isn't shown fully. do nothing.
        if (refreshing && height <= refreshHeight) {
            return;
        }

        int finalHeight = 0;

        // default: scroll back to dismiss header.
        if (refreshing && height > refreshHeight) {
            finalHeight = refreshHeight;
        }

        scrollTarget = 0;
        // trigger computeScroll
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        // Example at density 2.0: 200dp is 400px, so a margin of 200 gives alpha 0.5, and anything
        // past 400 is capped at 1.
        int height = (int) delta + footerView.getBottomMargin();
        float bcolor = (float) height
                / Float.parseFloat(String.valueOf(AppUtils.dpToPx(this.getContext(), 200.0F)));
        float alpha = bcolor > 1 ? 1 : bcolor;
        footerImage.setAlpha(alpha);
        Log.i(TAG, "alpa:" + alpha);
        Log.i(TAG, "height:" + height);

        // The state is left alone while a load is running or loading is disabled.
        if (loadMoreEnabled && !loadingMore) {
            if (height > pullThreshold) {
                footerView.setState(XFooterView.STATE_READY);
            } else {
                footerView.setState(XFooterView.STATE_NORMAL);
            }
        }
        footerView.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        Log.i(TAG, "resetFooterHeight");

        int bottomMargin = footerView.getBottomMargin();
        // Animates the margin back to 0 and nearly hides the image straight away.
        if (bottomMargin > 0) {
            scrollTarget = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            footerImage.setAlpha(0.01f);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no ACTION_DOWN set lastY since the last reset, the first event becomes the reference,
        // so its delta is 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header grows only when the first row is visible. An already open header also
                // follows upward moves, so the user can push it closed.
                if (getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                    notifyScroll();
                }

                // The header and footer checks are independent, so one move can update both. The
                // footer only stretches while the last row shows.
                if (getLastVisiblePosition() == totalItemCount - 1
                        && ((footerView.getBottomMargin() > 0) || (deltaY < 0))) {
                    updateFooterHeight(-deltaY / OFFSET_RATIO);
                }
                break;
            default:
                // Covers ACTION_UP, ACTION_CANCEL and any other action. Because of the else-if,
                // only the header or the footer is settled, and the header is checked first.
                lastY = -1; // reset
                if (getFirstVisiblePosition() == 0 && headerView.getVisibleHeight() > 0) {
                    // invoke refresh
                    if (pullRefreshEnabled && headerView.getVisibleHeight() > refreshHeight) {
                        refreshing = true;
                        headerView.setState(XHeaderView.STATE_LOADING);
                        invokeRefresh();
                    }
                    resetHeaderHeight();
                } else if (getLastVisiblePosition() == totalItemCount - 1) {
                    // invoke load more.
                    if (loadMoreEnabled && footerView.getBottomMargin() > pullThreshold) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // ListView still handles every event, so normal scrolling runs alongside the pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its current value. postInvalidate schedules
        // another frame, which calls computeScroll again until the animation ends.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == 0) {
                headerView.setVisibleHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyScroll();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored instead of registered: the list stays its own listener and forwards every event
        // to this one.
        outerScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (outerScrollListener != null) {
            outerScrollListener.onScrollStateChanged(view, scrollState);
        }

        // auto load more once scrolling stops at the last item
        if (autoLoadEnabled && !loadingMore && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;

        if (outerScrollListener != null) {
            outerScrollListener.onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }

    }

    private void invokeRefresh() {
        // Both the pull-refresh flag and a set listener are required; otherwise the refresh state
        // changes but no one is told.
        if (pullRefreshEnabled && listener != null) {
            listener.onRefresh();
        }
    }

    private void invokeLoadMore() {
        // Calls onLoadMore only while loading is enabled and a listener is set.
        if (loadMoreEnabled && listener != null) {
            listener.onLoadMore();
        }
    }

    /**
     * An outer scroll listener that also gets a call for each header pull step and each animation
     * frame.
     */
    public static interface ScrollCallback extends OnScrollListener {
        public void onScrolled(View view);
    }

    /**
     * Callbacks for a released or triggered refresh and for load-more; the receiver ends them with
     * stopRefresh or stopLoadMore.
     */
    public static interface RefreshListener {
        public void onRefresh();

        public void onLoadMore();
    }


}
