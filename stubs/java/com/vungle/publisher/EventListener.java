// Stand-in for the Vungle SDK's EventListener (com.vungle.publisher).
package com.vungle.publisher;

public interface EventListener {
    void onAdStart();

    void onAdEnd(boolean wasCallToActionClicked);

    void onAdUnavailable(String reason);

    void onVideoView(boolean completed, int watchedMillis, int videoDurationMillis);

    void onAdPlayableChanged(boolean isAdPlayable);
}
