/*
 * Adapts a list of media routes to RecyclerView rows that show each route's name and highlight the
 * selected one. The adapter keeps the list it is given rather than copying it. Its owner therefore
 * changes that list in place and then notifies the adapter, and the item count and row binding
 * read it directly. Each row inflates the device item layout, and its ViewHolder binds the row's
 * views and reports taps to the RouteClickListener together with the route the row shows.
 */
package com.pribenia.cast.dialog;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pribenia.cast.R;

import java.util.List;

public class ChromecastDeviceListAdapter extends RecyclerView.Adapter<ChromecastDeviceListAdapter.ViewHolder> {
    private final Context context;
    /**
     * The caller's list, read directly by getItemCount and onBindViewHolder; it must not change
     * without a notify call to the adapter.
     */
    private List<MediaRouter.RouteInfo> routes;
    private final RouteClickListener listener;

    public ChromecastDeviceListAdapter(Context context,
                                       List<MediaRouter.RouteInfo> routes,
                                       RouteClickListener listener) {
        this.context = context;
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chromecast_device_item_layout, parent, false);
        // The holder gets the adapter's context, which it uses to resolve colours, and not the
        // parent's.
        return new ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position indexes straight into routes, so it is only valid while the list matches
        // the last notification.
        holder.bindRoute(routes.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.chromecast_device_name) TextView mDeviceName;
        @Bind(R.id.selected_frame_container) ViewGroup selectedContainer;
        private Context context;

        public ViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            ButterKnife.bind(this, itemView);
        }

        protected void bindRoute(final MediaRouter.RouteInfo route, final RouteClickListener listener) {

            // The selected route is drawn with white text on the primary colour, any other with the
            // layout's text colour and no background, whatever route this holder showed before.
            if (route.isSelected()) {
                mDeviceName.setTextColor(context.getResources().getColor(R.color.white));
                selectedContainer.setBackgroundColor(context.getResources().getColor(R.color.primary));
            } else {
                mDeviceName.setTextColor(context.getResources().getColor(R.color.dialog_text));
                selectedContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }

            // Customize the route views using the route information
            mDeviceName.setText(route.getName());

            // The click listener is set again on every bind, so a recycled row reports the route
            // it shows now and not one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRouteClick(route);
                }
            });
        }
    }
}
