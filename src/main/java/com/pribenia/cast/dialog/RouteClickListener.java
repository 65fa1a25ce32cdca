package com.pribenia.cast.dialog;

import android.support.v7.media.MediaRouter;

/** A route picked in a device list. */
public interface RouteClickListener {
    void onRouteClick(MediaRouter.RouteInfo route);
}
