package com.pribenia.cast.castlib.player;

import android.view.View;
import android.widget.SeekBar;

import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

/**
 * What the cast player screen's controls ask of the player behind it.
 */
public interface CastPlayer {

    void onPlayPauseClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException;

    void onStopClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException;

    void onStartTrackingTouch(SeekBar seekBar);

    void onStopTrackingTouch(SeekBar seekBar) throws TransientNetworkDisconnectionException, NoConnectionException;

    void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

    /** The screen was made again: its views get the current state. */
    void onConfigurationChanged();
}
