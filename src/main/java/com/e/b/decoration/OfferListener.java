/*
 * Callbacks through which the offer wall reports loading, clicks, installs and errors.
 */
package com.e.b.decoration;

public interface OfferListener {
    void onFinished();

    void onOfferClicked(String title);

    void onOfferInstalled(String title);

    void onError(Throwable error);
}
