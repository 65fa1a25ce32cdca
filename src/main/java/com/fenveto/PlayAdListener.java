package com.fenveto;

/** Playback events of the ad that AdsManager.playAd picked. */
public interface PlayAdListener {
    void onStart();

    void onAdClick();

    void onAdComplete();

    void onAdClose();

    void onAdError(String error);
}
