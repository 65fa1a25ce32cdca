/*
 * Sends offer impressions to a remote endpoint through a Retrofit service built once in the
 * constructor. reportImpressions walks a list of offers, cuts it into runs of consecutive offers
 * that share a provider, and passes each run to sendImpressionIfEnabled, which hands it to
 * sendImpression. sendImpression posts an ImpressionRequest asynchronously, and no result goes
 * back to the caller.
 */
package com.e.b.impression;

import com.offerwall.sdk.model.Offer;
import com.e.b.remote.OfferService;
import com.offerwall.sdk.util.Logger;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import java.util.ArrayList;
import java.util.List;

public class ImpressionManager {

    private String baseUrl = "https://api.offerservice.example/api/v1.0/";

    private Retrofit retrofit;
    private OfferService service;
    /**
     * Set only here, so sendImpressionIfEnabled sends whether or not batching is enabled.
     */
    private int reportMode = REPORT_MODE_IMPRESSIONS_TRACKING;


    public ImpressionManager() {
        init();
    }

    private void init() {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(OfferService.class);
    }

    public void sendImpression(List<String> offerIds, final String providerId, String deviceId, final String placementId,
                               final String timestamp) {
        ImpressionRequest impressionRequest = new ImpressionRequest(offerIds, providerId, deviceId, placementId, timestamp);
        Call<ImpressionResponse> call = service.postImpression(impressionRequest);
        // enqueue returns at once; the callback runs later, and apart from a debug log on failure
        // nothing reaches the caller.
        call.enqueue(new Callback<ImpressionResponse>() {
            @Override
            public void onResponse(Response<ImpressionResponse> response) {
                response.code();
                if (response.isSuccess()) {
                    response.body().getStatus();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.debug("ImpressionManager", "onFailure");
            }
        });
    }

    public void sendImpressionIfEnabled(List<String> offerIds, final String providerId, String deviceId, final String placementId,
                                        final String timestamp, boolean batchImpressionEnabled) {
        if (batchImpressionEnabled) {
            if (reportMode == REPORT_MODE_IMPRESSIONS_TRACKING) {
                sendImpression(offerIds, providerId, deviceId, placementId, timestamp);
            }
        } else {
            sendImpression(offerIds, providerId, deviceId, placementId, timestamp);
        }
    }

    // Groups consecutive offers of the same provider and sends one impression per group;
    // a missing provider is grouped under the literal "null".
    public void reportImpressions(List<Offer> offers, String deviceId, String placementId, String timestamp, boolean batchImpressionEnabled) {
        List<String> offerIds = new ArrayList<>();
        // A null or empty list sends nothing.
        if (offers != null && !offers.isEmpty()) {
            String offerId = offers.get(0).getId();
            String provider = offers.get(0).getProviderId();
            // Null providers become the string "null" so that equals can compare them without a
            // null check.
            if (provider == null) {
                provider = "null";
            }
            offerIds.add(offerId);
            // Goes on with the offers after the first, through a view that leaves the caller's list
            // as it was.
            offers = offers.subList(1, offers.size());
            for (Offer offer : offers) {
                String nextProvider = offer.getProviderId();
                if (nextProvider == null) {
                    nextProvider = "null";
                }
                // Example: providers A, A, B, null send [o1, o2] for A and [o3] for B, then [o4]
                // with a null provider at the end.
                if (nextProvider.equals(provider)) {
                    Logger.debug("impres", "same provider");
                    offerIds.add(offer.getId());
                } else {
                    Logger.debug("impres", "reported");
                    // Turns the placeholder back into null before sending; a provider whose id
                    // really is the string "null" is also sent as null.
                    if (provider.equals("null")) {
                        provider = null;
                    }
                    sendImpressionIfEnabled(offerIds, provider, deviceId, placementId, timestamp, batchImpressionEnabled);
                    // A fresh list is needed because the previous one is now held by the request
                    // that was just queued.
                    offerIds = new ArrayList<>();
                    offerIds.add(offer.getId());
                    provider = nextProvider;
                }
            }
            // The last run is never sent inside the loop, so it is sent here; with a single offer
            // this is the only send.
            if (provider.equals("null")) {
                provider = null;
            }
            sendImpressionIfEnabled(offerIds, provider, deviceId, placementId, timestamp, batchImpressionEnabled);
        }
    }

    private static final int REPORT_MODE_IMPRESSIONS_TRACKING = 2;
}
