/*
 * Cast controller dialog that shows the connected device's name, the media cover, the title and
 * the elapsed time, with disconnect and cancel buttons. onCreate sets the layout, centres a
 * wrap-content window and binds the views. It then takes the media router and its selected route,
 * registers the dialog as a mini-controller display and adds a video cast consumer with
 * CastLibManager. Once the window attaches, a route callback refreshes the device name when the
 * route changes or is unselected. dismiss removes the callback, the display and the consumer; the
 * buttons and a library disconnect all close the dialog through it.
 */
package com.pribenia.cast.dialog.control;

import android.app.ActionBar;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.widgets.MiniController;
import com.pribenia.cast.widgets.MiniControllerDisplay;
import com.pribenia.cast.utils.Logger;

public class ChromecastMediaRouteControllerDialog extends MediaRouteControllerDialog implements MiniControllerDisplay {

    @Bind(R.id.connected_device_txt_view)
    TextView mDeviceNameView;

    @Bind(R.id.control_dialog_asset_cover)
    ImageView mCoverView;

    @Bind(R.id.control_dialog_asset_title)
    TextView mAssetTitleView;

    @Bind(R.id.control_dialog_asset_duration)
    TextView mAssetDurationView;

    /**
     * Bound to the looper of the thread that constructs the dialog; setProgress posts through it
     * so label updates run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Assigned in initRouter during onCreate; onAttachedToWindow and unregisterListeners
     * dereference it, so they rely on onCreate having run.
     */
    protected MediaRouter mediaRouter;
    private VideoCastConsumerImpl castConsumer;
    private RouteCallback routeCallback;
    /**
     * Captured once in initRouter. updateDeviceName reads this object's name on each call, so
     * later route callbacks show this route's current name.
     */
    private MediaRouter.RouteInfo selectedRoute;

    /**
     * Unselects the route when a router exists, then disconnects the library and dismisses, which
     * also removes every listener this dialog registered.
     */
    @OnClick(R.id.disconnect_btn_view)
    void disconnect() {
        if (mediaRouter != null) {
            mediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
        CastLibManager.getInstance().disconnect();
        this.dismiss();
    }

    /**
     * Only closes the dialog; the cast session stays connected.
     */
    @OnClick(R.id.cancel_btn_view)
    void close() {
        this.dismiss();
    }

    public ChromecastMediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        Logger.log("ChromecastMediaRouteControllerDialog constructor start");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before ButterKnife.bind, because bind looks up the views in this content and
        // fails if they are missing.
        setContentView(R.layout.cast_media_route_controller_dialog);
        getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        ButterKnife.bind(this);

        // initRouter must come before updateDeviceName, which reads the selectedRoute that
        // initRouter sets.
        initRouter();
        initCastConsumer();
        updateDeviceName();
    }

    private void initRouter(){
        routeCallback = new RouteCallback();
        mediaRouter = MediaRouter.getInstance(getContext());
        selectedRoute = mediaRouter.getSelectedRoute();
        // From here on the library holds this dialog as a display and can call the setters below
        // until unregisterListeners removes it.
        CastLibManager.getInstance().addMiniController(this);
    }

    @Override
    public void dismiss(){
        // Listeners are removed before the base dismiss, so no library or route callback reaches
        // the dialog after it closes.
        unregisterListeners();
        super.dismiss();
    }

    /**
     * Undoes the three registrations from onCreate and onAttachedToWindow: route callback,
     * mini-controller display and cast consumer.
     */
    public void unregisterListeners() {
        mediaRouter.removeCallback(routeCallback);
        CastLibManager.getInstance().removeMiniController(this);
        CastLibManager.getInstance().removeVideoCastConsumer(castConsumer);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Add a callback to start receiving all media routes.
        mediaRouter.addCallback(MediaRouteSelector.EMPTY, routeCallback, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
    }

    private void initCastConsumer(){
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                // The status is only logged; the dialog's labels are not changed here.
                int mediaStatus = CastLibManager.getInstance().getPlaybackStatus();
                Logger.log("onRemoteMediaPlayerStatusUpdated , idleReason = " + CastLibManager.getInstance().getIdleReason() + ", mediaStatus = " + mediaStatus);
            }

            @Override
            public void onDisconnected() {
                Logger.log("onDisconnected");
                // A library disconnect closes the dialog through dismiss, so its listeners are
                // unregistered as well.
                ChromecastMediaRouteControllerDialog.this.dismiss();
            }
        };
        // Removed again in unregisterListeners.
        CastLibManager.getInstance().addVideoCastConsumer(castConsumer);
    }

    @Override
    public void setIcon(Uri uri) {
        // A null uri leaves the current cover image unchanged.
        if (uri != null) {
            Glide.with(getContext()).load(uri.toString()).into(mCoverView);
        }
    }

    @Override
    public void setTitle(String title) {
        // The view stays null until onCreate binds it, so a title that arrives before then is
        // ignored.
        if (mAssetTitleView != null) {
            mAssetTitleView.setText(title);
        }
    }

    @Override
    public void setSubtitle(String subtitle) {

    }

    @Override
    public void setPlaybackStatus(int state, int idleReason) {

    }

    @Override
    public void setVisibility(int visibility) {

    }

    @Override
    public void setOnMiniControllerChangedListener(MiniController.MiniControllerListener miniControllerListener) {

    }

    @Override
    public void setStreamType(int streamType) {

    }

    /**
     * The int position and duration are widened to long in updateTimeLabel. Posting defers the
     * label change to the handler's thread instead of updating it on the caller's thread.
     */
    @Override
    public void setProgress(final int position, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTimeLabel(position, duration);
            }
        });
    }

    @Override
    public void setUpcomingVisibility(boolean visible) {

    }

    @Override
    public void setUpcomingItem(MediaQueueItem nextItem) {

    }

    private void updateDeviceName() {
        // Ignored before binding; selectedRoute is dereferenced without a check, so it must
        // already be set by initRouter.
        if (mDeviceNameView != null) {
            mDeviceNameView.setText(selectedRoute.getName());
        }
    }

    /**
     * The label shows the elapsed time, or zero while the duration is unknown (0 or less). duration
     * also feeds the log, where remaining = duration - elapsed, e.g. 90000 - 30000 = 60000.
     */
    private void updateTimeLabel(long elapsedTime, long duration) {
        Logger.log("updateTimeLabel elapsedTime [%s], remainingTime [%s], duration [%s]", elapsedTime, duration - elapsedTime, duration);
        if(duration <= 0){
            mAssetDurationView.setText(MediaUtils.formatDuration(0L));
        } else {
            mAssetDurationView.setText(MediaUtils.formatDuration(elapsedTime));
        }
    }

    /**
     * Handles only unselect and change events; all other route events fall through to
     * MediaRouter.Callback's empty defaults.
     */
    private final class RouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            updateDeviceName();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            updateDeviceName();
        }
    }
}
