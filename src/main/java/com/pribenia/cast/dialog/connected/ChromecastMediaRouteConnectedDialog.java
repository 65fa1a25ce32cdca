/*
 * Dialog for a route that is already connected, whose layout holds a disconnect button. Pressing
 * the button unselects the route, tells the cast library to disconnect, and closes the dialog.
 */
package com.pribenia.cast.dialog.connected;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import butterknife.OnClick;

import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.dialog.AbstractChromecastRouteDialog;

public class ChromecastMediaRouteConnectedDialog extends AbstractChromecastRouteDialog {

    @OnClick(R.id.disconnect_btn_view)
    void disconnect() {
        // router is inherited and may be null. The unselect is skipped then, but the library
        // disconnect and the dismiss still run.
        if (router != null) {
            router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
        CastLibManager.getInstance().disconnect();
        dismiss();
    }

    public ChromecastMediaRouteConnectedDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cast_media_route_connected_dialog;
    }
}
