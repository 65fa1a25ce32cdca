package com.pribenia.cast.utils;

import com.billing.core.BillingHelper;

/** The premium (pro) state as billing reports it. */
public class ProUtils {
    /** Ad type of the event reported when premium is bought. */
    public static final String PRO_PURCHASE_EVENT = "pro_purchase";

    public static boolean isPro() {
        return BillingHelper.isPremium();
    }
}
