/*
 * Hands touch events and every scroll to the shared ScrollState.Tracker. RecyclerView's own
 * vertical scroll offset serves as the position both for scroll reports and for telling the touch
 * direction.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scroll position and touch scrolls to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
    public final ScrollState.Tracker tracker = new ScrollState.Tracker(this::computeVerticalScrollOffset);

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Runs after the super call, so the offset includes this scroll. Nothing is reported until
        // callbacks are set, since Tracker.onScroll calls them unchecked.
        super.onScrolled(dx, dy);
        if (tracker.callbacks != null) {
            tracker.onScroll(computeVerticalScrollOffset());
        }
    }
}
