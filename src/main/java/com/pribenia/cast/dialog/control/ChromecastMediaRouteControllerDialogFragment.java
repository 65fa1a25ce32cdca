package com.pribenia.cast.dialog.control;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;

import com.pribenia.cast.R;

/**
 * Replaces the support library's controller dialog with the custom controller dialog, themed with
 * the control style and built from the fragment's context.
 */
public class ChromecastMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new ChromecastMediaRouteControllerDialog(getContext(), R.style.ChromecastControlDialog);
    }
}
