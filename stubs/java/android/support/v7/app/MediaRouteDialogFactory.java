/* Stand-in for the support library's media router (android.support.v7.app.MediaRouteDialogFactory): the app's factory extends it. */
package android.support.v7.app;

public class MediaRouteDialogFactory {
}
