// Stand-in for the AdColony 2 SDK's AdColonyAd (com.jirbo.adcolony): how a show attempt ended.
package com.jirbo.adcolony;

public class AdColonyAd {
    boolean shown;
    boolean noFill;

    public boolean shown() {
        return shown;
    }

    public boolean noFill() {
        return noFill;
    }

    public boolean skipped() {
        return false;
    }

    public boolean notShown() {
        return !shown;
    }
}
