package com.pribenia.cast.widgets;

import android.net.Uri;

import com.google.android.gms.cast.MediaQueueItem;

/**
 * A view that shows the cast media: CastLibManager pushes the current item's title, image, state
 * and progress to every display added with addMiniController.
 */
public interface MiniControllerDisplay {
    void setIcon(Uri uri);

    void setTitle(String title);

    void setSubtitle(String subtitle);

    void setPlaybackStatus(int state, int idleReason);

    void setVisibility(int visibility);

    void setOnMiniControllerChangedListener(MiniController.MiniControllerListener listener);

    void setStreamType(int streamType);

    void setProgress(int position, int duration);

    void setUpcomingVisibility(boolean visible);

    void setUpcomingItem(MediaQueueItem nextItem);
}
