/*
 * Stand-in for the support library's media router (android.support.v7.app.MediaRouteButton):
 * a clickable view that opens the route chooser for its selector.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;

    public MediaRouteButton(Context context) {
        this(context, null, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) throw new IllegalArgumentException("selector must not be null");
        this.selector = selector;
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        setBackground(d);
    }

    /** Shows the route chooser; false when the view is not in a FragmentActivity. */
    public boolean showDialog() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof FragmentActivity)) c = ((ContextWrapper) c).getBaseContext();
        if (!(c instanceof FragmentActivity)) return false;
        // The support library shows the controller dialog when a matching non-default route is
        // selected; this stub always opens the chooser.
        MediaRouteChooserDialogFragment f = new MediaRouteChooserDialogFragment();
        f.setRouteSelector(selector);
        f.show(((FragmentActivity) c).getSupportFragmentManager(), "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return showDialog();
    }
}
