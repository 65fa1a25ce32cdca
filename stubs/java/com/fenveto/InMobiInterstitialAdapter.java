// Stand-in for the InMobi ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.content.Context;

public final class InMobiInterstitialAdapter extends NoAdNetwork {
    public InMobiInterstitialAdapter(Context context) {
        super(context, "inmobi");
    }
}
