/*
 * Shows the media routes a MediaRouter can reach as a list inside a dialog and selects the one the
 * user taps. updateRoutes refills the shared routes list: it keeps only selectable routes,
 * prepares and sorts them with RouteListHelper, then notifies the adapter that displays that same
 * list. While the dialog is attached to a window, a route callback refreshes the list on every
 * added, removed or changed route, and a route selection or a cast disconnect dismisses the
 * dialog. Subclasses only supply the layout id, which must contain the device list view.
 */
package com.pribenia.cast.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.ui.DeviceItemDivider;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles building individual chromecast routes and populating the dialog itself (notifying the list item adapter of
 * newly connected and disconnected route devices, etc.)
 */
public abstract class AbstractChromecastRouteDialog extends Dialog {
    protected final MediaRouter router;
    private final DialogRouteCallback callback;
    /**
     * The adapter holds this same list object, so updateRoutes clears and refills it in place
     * rather than assigning a new list.
     */
    protected ArrayList<MediaRouter.RouteInfo> routes;
    @Bind(R.id.chromecast_device_list) RecyclerView mDeviceListView;
    protected ChromecastDeviceListAdapter adapter;
    /**
     * True only between attach and detach; it gates both updateRoutes and the re-registration in
     * setSelector.
     */
    protected boolean attached;
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;
    private VideoCastConsumerImpl castConsumer;

    public AbstractChromecastRouteDialog(Context context, int theme) {
        super(context, theme);

        // The router and the route callback are final and exist before any attach, so attach and
        // detach can always add and remove them.
        router = MediaRouter.getInstance(getContext());
        callback = new DialogRouteCallback();
        registerCastConsumer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list must exist before initRouteList hands it to the adapter, and ButterKnife.bind
        // must run before initRouteList because that method uses mDeviceListView.
        routes = new ArrayList<>();

        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initRouteList();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        // Start listening for routes, and again for a cast disconnect if the dialog was shown
        // and dismissed before.
        router.addCallback(selector, callback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        CastLibManager.getManager().addVideoCastConsumer(castConsumer);
        // Fills the list at once with the routes already known, instead of waiting for the first
        // callback.
        updateRoutes();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared first so that any later updateRoutes call does nothing once the dialog has left
        // the window.
        attached = false;
        router.removeCallback(callback);
        // Undoes the registration from the constructor or from the last attach.
        CastLibManager.getManager().removeVideoCastConsumer(castConsumer);
        super.onDetachedFromWindow();
    }

    protected void initRouteList() {
        adapter = new ChromecastDeviceListAdapter(getContext(), routes, new RouteClickListener() {
            @Override
            public void onRouteClick(MediaRouter.RouteInfo route) {
                // A tap on a row goes to selectRoute, which ignores disabled routes.
                selectRoute(route);
            }
        });
        mDeviceListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mDeviceListView.addItemDecoration(new DeviceItemDivider(getContext(), R.drawable.device_item_divider));
        mDeviceListView.setAdapter(adapter);
    }

    public abstract int getLayoutId();

    /**
     * While attached, the callback is registered again under the new selector. While detached, the
     * selector is only stored: onAttachedToWindow uses it, and updateRoutes does nothing. An equal
     * selector changes nothing.
     */
    public void setSelector(@NonNull MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }

        if (!this.selector.equals(selector)) {
            this.selector = selector;

            if (attached) {
                router.removeCallback(callback);
                router.addCallback(selector, callback,
                        MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }

            updateRoutes();
        }
    }

    public void updateRoutes() {
        if (attached) {
            // Example: the router reports the default route, a disabled device and two enabled
            // matching devices; after filtering, two entries remain, sorted by ROUTE_COMPARATOR.
            routes.clear();
            routes.addAll(router.getRoutes());
            removeUnavailableRoutes(routes);
            RouteListHelper.prepareRoutes(this.getContext(), routes);
            Collections.sort(routes, RouteListHelper.ROUTE_COMPARATOR);
            adapter.notifyDataSetChanged();
        }
    }

    public void removeUnavailableRoutes(@NonNull List<MediaRouter.RouteInfo> routes) {
        // Walks from the end so that removing index i never shifts an element not yet visited;
        // with size 3, i takes the values 2, 1, 0.
        for (int i = routes.size(); i-- > 0; ) {
            MediaRouter.RouteInfo route = routes.get(i);
            if (!this.isSelectableRoute(route)) {
                routes.remove(i);
            }
        }
    }

    public boolean isSelectableRoute(@NonNull MediaRouter.RouteInfo route) {
        // A route is listed only when it is not the default route, is enabled and matches the
        // current selector.
        return !route.isDefault() && route.isEnabled() && route.matchesSelector(this.selector);
    }

    private void selectRoute(MediaRouter.RouteInfo route) {
        // A tap on a disabled route leaves the dialog open. Otherwise the route is selected, its
        // id is saved through RouteListHelper and the dialog closes.
        if (route.isEnabled()) {
            route.select();
            RouteListHelper.saveRouteId(getContext(), route.getId());
            dismiss();
        }
    }

    private void registerCastConsumer() {
        // The consumer closes the dialog when the cast connection drops.
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onDisconnected() {
                Timber.d("onDisconnected");
                dismiss();
            }
        };

        CastLibManager.getManager().addVideoCastConsumer(castConsumer);
    }

    private final class DialogRouteCallback extends MediaRouter.Callback {
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            updateRoutes();
        }

        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            updateRoutes();
        }

        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            updateRoutes();
        }

        /**
         * Any route selection closes the dialog, including one made outside this dialog.
         */
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            dismiss();
        }
    }
}
