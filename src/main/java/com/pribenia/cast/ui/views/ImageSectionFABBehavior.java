/*
 * CoordinatorLayout behavior for a floating action button that hides it while content scrolls down
 * and shows it on scroll up. The two framework callbacks forward to the public
 * canStartNestedScroll and handleNestedScroll. Those accept vertical scrolls and toggle the button
 * from the sign of the consumed vertical distance.
 */
package com.pribenia.cast.ui.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ImageSectionFABBehavior extends FloatingActionButton.Behavior {

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        return canStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior when a
     * layout names it.
     */
    public ImageSectionFABBehavior(Context context, AttributeSet attrs) {
    }

    public boolean canStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                        View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting every vertical scroll is what routes onNestedScroll calls to this behavior;
        // other axes get the base class's answer.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                                   int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        // Base handling runs first, then the visibility toggle below.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // hide the button while scrolling down, show it again when scrolling up
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // design 28 leaves a hidden button GONE, and the coordinator sends no scrolls to GONE
            // children: kept INVISIBLE, it can be shown again
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
