/* Stand-in for Google Play services' analytics (ecommerce.Product). */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> values = new HashMap<>();

    private Product put(String key, String value) {
        if (value != null) values.put(key, value);
        return this;
    }

    public Product setId(String id) { return put("id", id); }
    public Product setName(String name) { return put("nm", name); }
    public Product setCategory(String category) { return put("ca", category); }
    public Product setBrand(String brand) { return put("br", brand); }
    public Product setPrice(double price) { return put("pr", Double.toString(price)); }
    public Product setQuantity(int quantity) { return put("qt", Integer.toString(quantity)); }

    /** Writes this product's values into a hit under the given prefix (e.g. "&pr1"). */
    public void copyTo(Map<String, String> hit, String prefix) {
        // The real Product has no public copyTo; here it writes each stored key under the prefix,
        // such as "&pr1" with "nm" giving "&pr1nm".
        for (Map.Entry<String, String> e : values.entrySet()) hit.put(prefix + e.getKey(), e.getValue());
    }
}
