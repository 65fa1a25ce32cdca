// Stand-in for the Millennial ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.content.Context;

public final class MillennialAd extends NoAdNetwork {
    public MillennialAd(Context context) {
        super(context, "millennial");
    }
}
