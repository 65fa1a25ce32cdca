/*
 * JSON body for the impression POST. Gson writes each field under its SerializedName, so the offer
 * id list goes out under the singular key offerId, next to the provider, device, placement and
 * timestamp.
 */
package com.e.b.impression;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImpressionRequest {

    @SerializedName("offerId")
    List<String> offerIds;

    @SerializedName("providerId")
    String providerId;

    @SerializedName("deviceId")
    String deviceId;

    @SerializedName("placementId")
    String placementId;

    @SerializedName("timestamp")
    String timestamp;

    public ImpressionRequest(List<String> offerIds, String providerId, String deviceId, String placementId, String timestamp) {
        this.offerIds = offerIds;
        this.providerId = providerId;
        this.deviceId = deviceId;
        this.placementId = placementId;
        this.timestamp = timestamp;
    }
}
