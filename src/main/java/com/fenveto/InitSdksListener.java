package com.fenveto;

/** Results of AdsManager.initSdks: onInitResult 300 (all SDKs started) or 301 (some failed). */
public interface InitSdksListener {
    void onInitResult(int result);

    void onError(String error);
}
