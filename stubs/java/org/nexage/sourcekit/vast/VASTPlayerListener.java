// Stand-in for the Nexage VAST player's VASTPlayerListener (org.nexage.sourcekit.vast).
package org.nexage.sourcekit.vast;

public interface VASTPlayerListener {
    void vastReady();

    /** 3: the XML can't be parsed; 5: the document has no ad with a media file; 7: playback failed. */
    void vastError(int error);

    void vastClick();

    void vastComplete();

    void vastDismiss();
}
