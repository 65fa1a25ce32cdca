/* Stand-in for Google Play services' analytics (ecommerce.ProductAction). */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> values = new HashMap<>();

    public ProductAction(String action) {
        values.put("&pa", action);
    }

    private ProductAction put(String key, String value) {
        if (value != null) values.put(key, value);
        return this;
    }

    public ProductAction setProductActionList(String list) { return put("&pal", list); }
    public ProductAction setTransactionId(String id) { return put("&ti", id); }
    public ProductAction setTransactionAffiliation(String affiliation) { return put("&ta", affiliation); }
    public ProductAction setTransactionRevenue(double revenue) { return put("&tr", Double.toString(revenue)); }

    public void copyTo(Map<String, String> hit) {
        // The real ProductAction has no public copyTo; here every stored key, &pa included, goes
        // into the hit.
        hit.putAll(values);
    }
}
