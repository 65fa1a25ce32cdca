// Stand-in for the Vdopia SDK's LVDOAdListener (com.vdopia.ads.lw).
package com.vdopia.ads.lw;

public interface LVDOAdListener {
    void onReceiveAd(LVDOAd ad);

    void onFailedToReceiveAd(LVDOAd ad, LVDOAdRequest.LVDOErrorCode errorCode);

    void onPresentScreen(LVDOAd ad);

    void onDismissScreen(LVDOAd ad);

    void onLeaveApplication(LVDOAd ad);
}
