/*
 * Gson target for the offers list, read from the data key; it stays an empty list when that key is
 * absent.
 */
package com.e.b.remote;

import com.offerwall.sdk.model.Offer;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class OffersResponse {

    @SerializedName("data")
    public List<Offer> offers = new ArrayList<>();

    private OffersResponse() {
    }

    public List<Offer> getOffers() {
        return offers;
    }
}
