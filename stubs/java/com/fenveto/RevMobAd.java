// Stand-in for the RevMob ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.content.Context;

public final class RevMobAd extends NoAdNetwork {
    public RevMobAd(Context context) {
        super(context, "revmob");
    }
}
