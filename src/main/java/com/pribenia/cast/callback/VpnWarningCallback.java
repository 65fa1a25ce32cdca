package com.pribenia.cast.callback;

/** Told when the user has read the VPN warning and wants to go on. */
public interface VpnWarningCallback {
    void onContinue();
}
