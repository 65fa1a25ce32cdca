/*
 * Delivers the availability result to the ad's ready listener on the main thread. It stops the
 * status checks first, reports at most once per init cycle, and does nothing once requests were
 * already stopped.
 */
package com.fenveto;

final class AdResultRunnable implements Runnable {

    final BaseAd baseAd;
    final boolean result;

    AdResultRunnable(BaseAd baseAd, boolean result) {
        this.baseAd = baseAd;
        this.result = result;
    }

    @Override
    public void run() {
        if (baseAd.requestsStopped)
            return;
        baseAd.stopRequests();
        if ((baseAd.adListener != null) && !baseAd.resultSent) {
            baseAd.resultSent = true;
            baseAd.adListener.onInitCompleted(result);
        }
    }
}
