/* Stand-in for Google Play services' Cast framework (CastButtonFactory): gives a menu item a MediaRouteButton with the Cast selector. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) throw new IllegalArgumentException("menu has no item " + menuResourceId);
        View view = item.getActionView();
        // A missing button is made here; the library requires a MediaRouteActionProvider, else
        // throws IllegalArgumentException.
        if (!(view instanceof MediaRouteButton)) {
            view = new MediaRouteButton(context);
            item.setActionView(view);
        }
        ((MediaRouteButton) view).setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
        return item;
    }
}
