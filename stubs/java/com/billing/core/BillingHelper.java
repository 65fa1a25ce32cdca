// Stand-in for the billing library's BillingHelper (com.billing.core): there is no store, so the app is
// always unpaid and a launched purchase ends unpaid. Only test code sets `paid` (package-private, never
// set by the app). Listeners hear on the main thread.
package com.billing.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingHelper {
    static boolean paid;
    private static final List<BillingListener> listeners = new ArrayList<>();

    public static boolean isPremium() {
        return paid;
    }

    /** SKUs owned: the premium SKU when paid. */
    public static List<String> getPurchases() {
        return paid ? Collections.singletonList("premium") : Collections.<String>emptyList();
    }

    public static void launchPurchase(Activity activity) {
        notifyListeners(true);
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Loads the purchases: listeners hear onPurchasesLoaded. */
    public static void onStart(Activity activity) {
        notifyListeners(false);
    }

    public static void onStop(Activity activity) {
    }

    public static void addListener(BillingListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners(final boolean stateChanged) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BillingListener l : new ArrayList<>(listeners)) {
                    if (stateChanged) {
                        l.onPurchaseStateChanged();
                    } else {
                        l.onPurchasesLoaded();
                    }
                }
            }
        });
    }
}
