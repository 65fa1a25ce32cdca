package com.e.b.remote;

import com.e.b.impression.ImpressionRequest;
import com.e.b.impression.ImpressionResponse;

import e.c_2;
import e.a.n;
import e.a.s;

public interface OfferService {

    /**
     * Every parameter, including limit, is a String, so callers format numbers themselves.
     */
    @e.a.f(a = "offers")
    c_2<OffersResponse> fetchOffers(
            @s(a = "placement_id") String placementId,
                                     @s(a = "uuid") String deviceId,
                                     @s(a = "category") String category,
                                     @s(a = "limit") String limit
    );

    @n(a = "offers/impression")
    c_2<ImpressionResponse> postImpression(@e.a.a_2 ImpressionRequest impressionRequest);
}
