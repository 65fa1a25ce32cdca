/* Stand-in for the support library's media router (android.support.v7.app.MediaRouteControllerDialogFragment); the app's subclass makes the dialog. */
package android.support.v7.app;

import android.support.v4.app.DialogFragment;

public class MediaRouteControllerDialogFragment extends DialogFragment {
}
