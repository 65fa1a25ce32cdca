// Stand-in for the Vdopia SDK's LVDOAd (com.vdopia.ads.lw): the ad the listener callbacks are about.
package com.vdopia.ads.lw;

public class LVDOAd {
}
