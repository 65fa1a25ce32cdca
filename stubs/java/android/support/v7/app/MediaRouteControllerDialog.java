/* Stand-in for the support library's media router (android.support.v7.app.MediaRouteControllerDialog); the app's subclass sets its content. */
package android.support.v7.app;

import android.content.Context;

public class MediaRouteControllerDialog extends AppCompatDialog {
    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }
}
