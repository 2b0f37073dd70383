/*
 * Installs its own scroll listener and forwards every event to the app's listener, so both that
 * listener and the tracker see all scrolling. Touch events go to the shared ScrollState.Tracker. A
 * ListView has no absolute scroll offset, so computeScrollY rebuilds one from the row heights
 * measured so far. The tracker reads the same value at touch down and at release.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its scroll position and touch scrolls to ObservableScrollViewCallbacks.
 * A listener set with setOnScrollListener still receives every scroll event.
 */
public class ObservableListView extends ListView {
    public final ScrollState.Tracker tracker = new ScrollState.Tracker(this::computeScrollY);
    /**
     * Receives the events forwarded by scrollListener. setOnScrollListener stores its listener
     * here instead of replacing the wrapper.
     */
    public AbsListView.OnScrollListener originalScrollListener;
    /** Heights of the rows seen so far, by position, to sum the rows above the first visible one. */
    public final SparseIntArray childHeights = new SparseIntArray();
    /**
     * Starts at -1 so the first computed offset, even 0, differs and is reported.
     */
    public int lastScrollY = -1;

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (originalScrollListener != null) {
                originalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (originalScrollListener != null) {
                originalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Empty lists report nothing, and repeated onScroll calls with an unchanged offset are
            // dropped.
            if (tracker.callbacks != null && getChildCount() > 0) {
                int scrollY = computeScrollY();
                if (scrollY != lastScrollY) {
                    lastScrollY = scrollY;
                    tracker.onScroll(scrollY);
                }
            }
        }
    };

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The super call installs the wrapper directly, bypassing the override below, which would
        // only store it.
        super.setOnScrollListener(scrollListener);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        originalScrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** The content scrolled past the top: the rows above the first visible one plus its hidden part. */
    public int computeScrollY() {
        if (getChildCount() == 0) {
            return 0;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            childHeights.put(first + i, getChildAt(i).getHeight());
        }
        View firstChild = getChildAt(0);
        int scrollY = 0;
        for (int position = 0; position < first; position++) {
            // Rows never measured count as tall as the first visible row, and each row adds one
            // divider. For example, first visible position 2, rows 100 and 120 tall, divider 1,
            // first child top -30 and padding 0 give 101 + 121 + 30 = 252.
            scrollY += childHeights.get(position, firstChild.getHeight()) + getDividerHeight();
        }
        return scrollY - firstChild.getTop() + getPaddingTop();
    }
}
