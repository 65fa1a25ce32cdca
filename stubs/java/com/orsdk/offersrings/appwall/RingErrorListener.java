// Stand-in for the offers rings SDK's RingErrorListener (com.orsdk.offersrings.appwall).
package com.orsdk.offersrings.appwall;

public interface RingErrorListener {
    void onError(Throwable error);
}
