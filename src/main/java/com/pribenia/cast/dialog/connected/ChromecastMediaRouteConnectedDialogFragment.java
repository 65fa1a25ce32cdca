/*
 * Reuses the chooser dialog fragment's plumbing but creates the connected dialog instead. It uses
 * the same style as the chooser and passes the fragment's route selector to the dialog.
 */
package com.pribenia.cast.dialog.connected;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialogFragment;

import com.pribenia.cast.R;

public class ChromecastMediaRouteConnectedDialogFragment extends MediaRouteChooserDialogFragment implements ComponentCallbacks {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Always built from the fragment's own context; this fragment has no context override.
        ChromecastMediaRouteConnectedDialog dialog = new ChromecastMediaRouteConnectedDialog(this.getContext(),  R.style.ChromecastChooseConnectDialog);
        dialog.setSelector(getRouteSelector());
        return dialog;
    }
}
