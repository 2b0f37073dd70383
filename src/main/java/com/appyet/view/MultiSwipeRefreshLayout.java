/*
 * Makes pull-to-refresh depend on a chosen set of children found by id, so the gesture works
 * whichever of them is currently shown.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose refresh gesture watches several children (e.g. a list and its empty
 * views): it starts only when no shown child of them can scroll up any more.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no ids set, the default check on the single target child applies.
        if (swipeableChildren == null || swipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // Missing or hidden children are skipped. Direction -1 asks whether the child can
            // still scroll toward its top.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        // Reached when no listed child can scroll up, including when none of the ids is found, and
        // this allows the refresh.
        return false;
    }
}
