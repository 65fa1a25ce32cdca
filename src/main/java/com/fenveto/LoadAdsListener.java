package com.fenveto;

/**
 * Results of AdsManager.loadAds: onLoadResult 100 (requests started) or 101 (minDelay not reached),
 * onAdRequestResult 200 (an ad is ready) or 201 (none is), onError when the SDKs are not initialized.
 */
public interface LoadAdsListener {
    void onLoadResult(int result);

    void onAdRequestResult(int result, String network);

    void onError(String error);
}
