package com.e.b.remote;

import android.content.Context;
import android.text.Html;

import com.e.b.decoration.OfferConfig;
import com.e.b.decoration.OfferListener;
import com.e.b.decoration.OfferPopup;
import com.e.b.hook.ClientHook;
import com.offerwall.sdk.model.Offer;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import java.util.List;

class OfferLoader {

    private OfferService service;

    private Retrofit retrofit;

    private ClientHook hook;
    private String placementId;

    /**
     * A null hook keeps the DefaultClientHook assigned just before the check.
     */
    public OfferLoader(String placementId, ClientHook hook) {
        this.hook = new DefaultClientHook();
        this.placementId = placementId;
        if (hook != null) {
            this.hook = hook;
        }
        init();
    }

    private void init() {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.offerservice.example/api/v1.2/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(OfferService.class);
    }

    /**
     * config must be non-null, because its category and limit are read before the request starts.
     */
    public void loadOffers(final Context context, final OfferPopup popup, OfferConfig config, final OfferListener listener) {
        String uuid = DeviceIdProvider.getDeviceId(context);
        Call<OffersResponse> call = service.fetchOffers(placementId, uuid, config.getCategory(), config.getLimit());
        call.enqueue(new Callback<OffersResponse>() {

            @Override
            public void onResponse(Response<OffersResponse> response) {
                response.code();
                if (response.isSuccess()) {
                    handleOffers(response.body(), popup, listener);
                } else {
                    // an error status from the server reaches the listener too
                    listener.onError(new Exception("Offers request failed"));
                }
            }

            // A request that fails without a response reports its error here.
            @Override
            public void onFailure(Throwable t) {
                listener.onError(t);
            }

        });
    }

    // Converts the HTML-formatted texts of each offer to plain text before handing the list to the popup.
    private void handleOffers(OffersResponse offersResponse, OfferPopup popup, OfferListener listener) {
        List<Offer> offers = offersResponse.getOffers();
        // Offers are changed in place. For example, "<b>Free</b> &amp; more" becomes "Free &
        // more", and null texts stay null.
        for (Offer offer : offers) {
            if (offer.getTitle() != null) {
                offer.setTitle(Html.fromHtml(offer.getTitle()).toString());
            }
            if (offer.getDescription() != null) {
                offer.setDescription(Html.fromHtml(offer.getDescription()).toString());
            }
        }
        popup.setOffers(offers);
    }
}
