/* Stand-in for Google Play services' Cast framework (CastOptions): the receiver application id and media options. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * build returns the builder's own instance, so later setters still change it; the library makes a
 * new object.
 */
public class CastOptions {
    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private boolean enableReconnectionService;

    public String getReceiverApplicationId() { return receiverApplicationId; }
    public CastMediaOptions getCastMediaOptions() { return castMediaOptions; }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) { options.receiverApplicationId = id; return this; }
        public Builder setCastMediaOptions(CastMediaOptions o) { options.castMediaOptions = o; return this; }
        public Builder setEnableReconnectionService(boolean enabled) { options.enableReconnectionService = enabled; return this; }
        public CastOptions build() { return options; }
    }
}
