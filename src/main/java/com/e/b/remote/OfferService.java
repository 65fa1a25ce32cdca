/*
 * Retrofit description of two endpoints relative to the caller's base URL. One is a GET that lists
 * offers filtered by the placement, device, category and limit query parameters. The other is a
 * POST that sends an impression as JSON.
 */
package com.e.b.remote;

import com.e.b.impression.ImpressionRequest;
import com.e.b.impression.ImpressionResponse;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface OfferService {

    @GET("offers")
    Call<OffersResponse> fetchOffers(
            @Query("placement_id") String placementId,
                                     @Query("uuid") String deviceId,
                                     @Query("category") String category,
                                     @Query("limit") String limit
    );

    @POST("offers/impression")
    Call<ImpressionResponse> postImpression(@Body ImpressionRequest impressionRequest);
}
