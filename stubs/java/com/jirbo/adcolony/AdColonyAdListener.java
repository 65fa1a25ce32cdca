// Stand-in for the AdColony 2 SDK's AdColonyAdListener (com.jirbo.adcolony).
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
