package com.e.b.impression;

import java.util.List;

/**
 * Stores the offerIds list reference as given, so later changes to that list show up here.
 */
public class ImpressionRequest {

    @com.google.b.a.c_2(a = "offerId")
    List<String> offerIds;

    @com.google.b.a.c_2(a = "providerId")
    String providerId;

    @com.google.b.a.c_2(a = "deviceId")
    String deviceId;

    @com.google.b.a.c_2(a = "placementId")
    String placementId;

    @com.google.b.a.c_2(a = "timestamp")
    String timestamp;

    public ImpressionRequest(List<String> offerIds, String providerId, String deviceId, String placementId, String timestamp) {
        this.offerIds = offerIds;
        this.providerId = providerId;
        this.deviceId = deviceId;
        this.placementId = placementId;
        this.timestamp = timestamp;
    }
}
