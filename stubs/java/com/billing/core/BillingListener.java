// Stand-in for the billing library's BillingListener (com.billing.core).
package com.billing.core;

public interface BillingListener {
    void onPurchaseStateChanged();

    void onPurchasesLoaded();
}
