// Stand-in for the Vdopia SDK's LVDOAdRequest (com.vdopia.ads.lw): the targeting of one request.
package com.vdopia.ads.lw;

import android.location.Location;

public class LVDOAdRequest {
    public enum LVDOErrorCode {
        NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
    }

    Location location;
    String appBundle;
    String appDomain;
    String appStoreUrl;
    String category;

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setAppBundle(String appBundle) {
        this.appBundle = appBundle;
    }

    public void setAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
