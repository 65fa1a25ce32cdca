/*
 * Spaces RecyclerView items in one of two modes chosen by orientation. In VERTICAL mode each child
 * gets a bottom offset as tall as the theme's list divider, and onDrawOver paints that divider
 * across the padded width under each child. In HORIZONTAL mode nothing is drawn, and
 * getItemOffsets splits a fixed spacing among spanCount grid columns by adapter position.
 */
package com.e.b.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int[] attrs = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    private int orientation;
    private int spacing;
    private int spanCount;

    public DividerItemDecoration(Context context, int orientation, int spacing, int spanCount) {
        final TypedArray a = context.obtainStyledAttributes(attrs);
        divider = a.getDrawable(0);
        a.recycle();
        // Routed through setOrientation so that an orientation other than HORIZONTAL or VERTICAL
        // throws here.
        setOrientation(orientation);
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Grid mode draws nothing; its spacing exists only as empty offsets.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawDividers(c, parent);
        }
    }

    public void drawDividers(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts below the child's bottom margin, inside the space getItemOffsets reserved for
            // the divider.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            // Grid mode: spreads the spacing between the columns of each row
            int w = (int) ((parent.getWidth() - (float) spacing * (spanCount - 1)) / spanCount);
            // Example: width 1080, spacing 30 and spanCount 3 give w = (1080 - 60) / 3 = 340, so
            // horizontalPadding = 360 - 340 = 20.
            int horizontalPadding = parent.getWidth() / spanCount - w;
            int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

            // First-row items get no top gap, and later rows get spacing above them, while bottom
            // stays zero.
            if (pos < spanCount) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }

            // With the numbers above, position 0 gets left 0 and right 20, and position 2 hits the
            // right-edge case with left 20 and right 0.
            if (pos % spanCount == 0) {// left
                outRect.left = 0;
                outRect.right = horizontalPadding;
            } else if ((pos + 1) % spanCount == 0) {// right
                outRect.right = 0;
                outRect.left = horizontalPadding;
            } else {
                // the column right after the left edge
                if (pos % spanCount == 1) {
                    // Position 1 of three columns is also next to the right edge, so it takes 30 -
                    // 20 = 10 on both sides, making each gap 20 + 10 = 30.
                    outRect.left = spacing - horizontalPadding;
                    if ((pos+2) % spanCount == 0) {
                        outRect.right = spacing - horizontalPadding;
                    } else {
                        outRect.right = spacing / 2;
                    }
                } else {
                    if ((pos+2) % spanCount == 0) {
                        outRect.left = spacing / 2;
                        outRect.right = spacing - horizontalPadding;
                    } else {
                        outRect.left = spacing / 2;
                        outRect.right = spacing / 2;
                    }
                }
            }

            outRect.bottom = 0;
        }
    }
}
