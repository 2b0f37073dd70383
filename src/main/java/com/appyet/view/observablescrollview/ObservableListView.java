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
    public ObservableScrollViewCallbacks callbacks;
    public AbsListView.OnScrollListener originalScrollListener;
    /** Heights of the rows seen so far, by position, to sum the rows above the first visible one. */
    public final SparseIntArray childHeights = new SparseIntArray();
    public int downScrollY;
    public int lastScrollY = -1;
    public boolean dragging;
    public boolean firstScroll;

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
            if (callbacks != null && getChildCount() > 0) {
                int scrollY = computeScrollY();
                if (scrollY != lastScrollY) {
                    lastScrollY = scrollY;
                    callbacks.onScrollChanged(scrollY, firstScroll, dragging);
                    if (dragging) {
                        firstScroll = false;
                    }
                }
            }
        }
    };

    public ObservableListView(Context context) {
        super(context);
        super.setOnScrollListener(scrollListener);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        originalScrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = computeScrollY();
                    dragging = true;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    firstScroll = false;
                    int scrollY = computeScrollY();
                    if (scrollY > downScrollY) {
                        callbacks.onUpOrCancelMotionEvent(ScrollState.UP);
                    } else if (scrollY < downScrollY) {
                        callbacks.onUpOrCancelMotionEvent(ScrollState.DOWN);
                    } else {
                        callbacks.onUpOrCancelMotionEvent(ScrollState.STOP);
                    }
                    break;
                default:
                    break;
            }
        }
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
            scrollY += childHeights.get(position, firstChild.getHeight()) + getDividerHeight();
        }
        return scrollY - firstChild.getTop() + getPaddingTop();
    }
}
