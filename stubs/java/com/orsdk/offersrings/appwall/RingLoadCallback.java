// Stand-in for the offers rings SDK's RingLoadCallback (com.orsdk.offersrings.appwall).
package com.orsdk.offersrings.appwall;

public interface RingLoadCallback {
    void onLoaded();

    void onFailed(Throwable error);
}
