package com.pribenia.cast.resources;

import com.pribenia.cast.R;

/** Attribute arrays for obtainStyledAttributes. */
public final class RouteButtonStyleable {
    /** 0 minWidth, 1 minHeight, 2 button tint, 3 remote indicator drawable. */
    public static final int[] MediaRouteButton = R.styleable.RouteButton;

    private RouteButtonStyleable() {
    }
}
