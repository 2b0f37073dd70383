/*
 * Classifies a touch scroll by comparing the scroll offset at touch down with the offset at touch
 * up or cancel. The Tracker carries that state between a view's touch and scroll events.
 * Observable views call onTouch from dispatchTouchEvent and onScroll on each scroll change. With
 * no callbacks set, touches are ignored.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

import java.util.function.IntSupplier;

/** Direction of a finished touch scroll: UP when the content moved toward its end. */
public enum ScrollState {
    STOP, UP, DOWN;

    /** The touch-scroll state of an observable view, reported to its callbacks. */
    public static class Tracker {
        public final IntSupplier scrollY;
        public ObservableScrollViewCallbacks callbacks;
        public int downScrollY;
        public boolean dragging;
        public boolean firstScroll;

        public Tracker(IntSupplier scrollY) {
            this.scrollY = scrollY;
        }

        /** Called from the view's dispatchTouchEvent. */
        public void onTouch(MotionEvent ev) {
            if (callbacks == null) {
                return;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Offset at touch down, compared at release to pick the direction.
                    downScrollY = scrollY.getAsInt();
                    dragging = true;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    firstScroll = false;
                    int y = scrollY.getAsInt();
                    // For example, down at 300 and up at 450 gives UP, up at 120 gives DOWN, and
                    // up at 300 gives STOP.
                    callbacks.onUpOrCancelMotionEvent(y > downScrollY ? UP : y < downScrollY ? DOWN : STOP);
                    break;
            }
        }

        /** Called when the view scrolled to y. */
        public void onScroll(int y) {
            // Only the first report of a drag carries firstScroll true. Scrolls after release,
            // such as a fling, report dragging false. callbacks must be non-null; the views check
            // this before calling.
            callbacks.onScrollChanged(y, firstScroll, dragging);
            if (dragging) {
                firstScroll = false;
            }
        }
    }
}
