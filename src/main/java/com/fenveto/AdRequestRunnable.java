/*
 * Posted to the main thread by BaseAd.requestAd, it sends the request event with code 200 once per
 * init cycle unless requests were stopped; any later run only logs a rejection.
 */
package com.fenveto;

final class AdRequestRunnable implements Runnable {

    final BaseAd baseAd;

    AdRequestRunnable(BaseAd baseAd) {
        this.baseAd = baseAd;
    }

    @Override
    public void run() {
        if (baseAd.requestsStopped)
            return;
        if (!baseAd.requestSent) {
            new EventLogger().sendEvent(200, baseAd.adType, baseAd.configId, baseAd.network, baseAd.context);
            baseAd.requestSent = true;
            baseAd.log("Triggered AD_REQUEST.");
        } else {
            baseAd.log("Attempt to send triggerAdRequest multiple times rejected.");
        }
    }
}
