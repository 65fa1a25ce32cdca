package com.pribenia.cast.ui;

/** A screen of the main activity: whether it takes the back key, and whether the search box applies to it. */
public interface BackHandler {

    /** True when the screen consumed the back key. */
    default boolean onBackPressed() {
        return false;
    }

    default boolean isSearchable() {
        return false;
    }
}
