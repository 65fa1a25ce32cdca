// Stand-in for the Flurry ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.content.Context;

public final class FlurryInterstitialAdapter extends NoAdNetwork {
    public FlurryInterstitialAdapter(Context context) {
        super(context, "flurry");
    }
}
