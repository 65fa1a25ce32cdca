/*
 * Shows the custom route chooser dialog, themed with the chooser style and given this fragment's
 * route selector. Cancelling it posts a DialogCanceled event on the default EventBus before the
 * base fragment's cancel handling runs.
 */
package com.pribenia.cast.dialog.choose;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteChooserDialogFragment;

import com.pribenia.cast.R;
import com.pribenia.cast.events.EventChromeCastConnection;

import org.greenrobot.eventbus.EventBus;

public class ChromecastMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment implements ComponentCallbacks {

    private Context context;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the context field when it is set, otherwise the fragment's own context.
        ChromecastRouteChooserDialog dialog = new ChromecastRouteChooserDialog(context != null ? context : this.getContext(),  R.style.ChromecastChooseConnectDialog);
        dialog.setSelector(getRouteSelector());
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Posted from onCancel, so subscribers hear of a cancel before super.onCancel runs; a
        // dismiss that is not a cancel sends no event.
        EventBus.getDefault().post(new EventChromeCastConnection(EventChromeCastConnection.EventType.DialogCanceled));
        super.onCancel(dialog);
    }
}
