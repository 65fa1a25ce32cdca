package com.fenveto;

/** The listener an ad has before playAd hands it one: logs the events. */
public class DefaultPlayAdListener implements PlayAdListener {
    @Override
    public void onStart() {
        DebugLog.dd("AdsManager", "Ad started");
    }

    @Override
    public void onAdClick() {
        DebugLog.dd("AdsManager", "Ad clicked");
    }

    @Override
    public void onAdComplete() {
        DebugLog.dd("AdsManager", "Ad completed");
    }

    @Override
    public void onAdClose() {
        DebugLog.dd("AdsManager", "Ad closed");
    }

    @Override
    public void onAdError(String error) {
        DebugLog.ee("AdsManager", "Ad error: " + error);
    }
}
