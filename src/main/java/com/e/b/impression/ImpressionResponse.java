/*
 * Reply to the impression POST; Gson fills status from the JSON status key.
 */
package com.e.b.impression;

import com.google.gson.annotations.SerializedName;

public class ImpressionResponse {

    @SerializedName("status")
    public String status;

    public String getStatus() {
        return status;
    }

}
