package com.e.b.remote;

import com.offerwall.sdk.model.Offer;

import java.util.ArrayList;
import java.util.List;

class OffersResponse {

    /**
     * Starts as an empty list, so getOffers returns an empty list rather than null unless the
     * field is overwritten.
     */
    @com.google.b.a.c_2(a = "data")
    public List<Offer> offers = new ArrayList<>();

    private OffersResponse() {
    }

    public List<Offer> getOffers() {
        return offers;
    }
}
