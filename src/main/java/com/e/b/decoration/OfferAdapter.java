/*
 * Feeds offers to a RecyclerView as list rows or grid tiles, choosing the item layout from the
 * config's layout type and restyling each row from optional config colors on every bind. Each
 * row's install button gets a category-based label. A tap opens a LinkFinderDialog for the offer's
 * package, reports the click through the shared OfferListener, and reports the install when that
 * dialog closes. The owner calls setOffers and then notifyDataSetChanged; until then the adapter
 * reports zero items.
 */
package com.e.b.decoration;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.offerwall.ui.resources.ResourceIds;
import com.offerwall.sdk.model.Offer;
import com.e.b.storage.LinkFinderDialog;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied; null until setOffers, which getItemCount treats as empty.
     */
    private List<Offer> offers;
    private OfferListener listener;
    /**
     * Taken from config once at construction: 0 selects list rows, 1 grid tiles, and anything else
     * falls back to list rows.
     */
    private int layoutType;
    private OfferConfig config;

    public OfferAdapter(Context context, OfferConfig config, OfferListener listener) {
        this.context = context;
        this.layoutType = config.getLayoutType();
        this.listener = listener;
        this.config = config;
    }

    /**
     * Every holder is inflated from the same layout because layoutType never changes for the
     * adapter; viewType is not used.
     */
    @Override
    public OfferAdapter.OfferViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //pass content into the RecyclerInflater view (row/tile) based on the layout selected
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View itemView;

        //inflate the relevant layout
        switch (this.layoutType) {
            case 0: { // list wall
                itemView = inflater.inflate(ResourceIds.LayoutIds.item_ad_list, viewGroup, false);
                break;
            }
            case 1: { // tile wall
                itemView = inflater.inflate(ResourceIds.LayoutIds.item_ad_tile, viewGroup, false);
                break;
            }
            default: {
                itemView = inflater.inflate(ResourceIds.LayoutIds.item_ad_list, viewGroup, false);
                break;
            }
        }

        //get the view to pass the data into OfferViewHolder
        return new OfferAdapter.OfferViewHolder(itemView);
    }

    /**
     * Each conditional style below depends only on config, so it applies the same way to every
     * holder, recycled or new.
     */
    @Override
    public void onBindViewHolder(OfferViewHolder offerViewHolder, final int position) {
        final Offer offer = this.offers.get(position);
        //we are going to  apply everything here instead of
        //feeding the view with all other layouts.
        offerViewHolder.title.setText(offer.getTitle());

        //apply colors to all layouts (list/tile)
        if (this.config.getFeaturedDescriptionColor() != null) {
            String description = this.config.getFeaturedDescriptionColor();
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each configured color must be a valid color string such as #RRGGBB.
            offerViewHolder.description.setTextColor(Color.parseColor(description));
        }

        if (this.config.getFeaturedLayoutColor() != null) {
            String featuredLayout = this.config.getFeaturedLayoutColor();
            offerViewHolder.itemLayout.setBackgroundColor(Color.parseColor(featuredLayout));
        }

        final Button installButton = offerViewHolder.installButton;

        // The pressed colors are used only when all four install colors are set; otherwise the
        // primary and secondary pair is tried, and with neither the button keeps its layout
        // styling.
        if (this.config.getInstallBackgroundColor() != null && this.config.getInstallPressedBackgroundColor() != null
                && this.config.getInstallTextColor() != null && this.config.getInstallPressedTextColor() != null) {

            final String normalBg = this.config.getInstallBackgroundColor();
            final String pressedBg = this.config.getInstallPressedBackgroundColor();
            final String normalText = this.config.getInstallTextColor();
            final String pressedText = this.config.getInstallPressedTextColor();

            installButton.setBackgroundColor(Color.parseColor(normalBg));
            installButton.setTextColor(Color.parseColor(normalText));

            // Switches to the pressed pair on ACTION_DOWN and back on ACTION_UP; returning false
            // leaves the event unconsumed, so the click listener set below still fires.
            offerViewHolder.installButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        installButton.setBackgroundColor(Color.parseColor(normalBg));
                        installButton.setTextColor(Color.parseColor(normalText));

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        installButton.setBackgroundColor(Color.parseColor(pressedBg));
                        installButton.setTextColor(Color.parseColor(pressedText));

                    }
                    return false;
                }
            });
        } else if (this.config.getPrimaryColor() != null && this.config.getSecondaryColor() != null) {

            final String normalBg = this.config.getPrimaryColor();
            final String normalText = this.config.getSecondaryColor();

            installButton.setBackgroundColor(Color.parseColor(normalBg));
            installButton.setTextColor(Color.parseColor(normalText));

            // Both actions reapply the same primary/secondary pair, so the button keeps its colors
            // while pressed.
            offerViewHolder.installButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        installButton.setBackgroundColor(Color.parseColor(normalBg));
                        installButton.setTextColor(Color.parseColor(normalText));

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        installButton.setBackgroundColor(Color.parseColor(normalBg));
                        installButton.setTextColor(Color.parseColor(normalText));

                    }
                    return false;
                }
            });
        }

        switch (this.layoutType) {
            case 0: { // list wall
                offerViewHolder.description.setText(offer.getDescription());
                // -1 means no spacing configured. The cast needs itemLayout to be the item's root
                // view, whose params the RecyclerView supplies; the spacing becomes a bottom
                // margin in pixels.
                if (this.config.getSpacing() != -1) {
                    int spacing = this.config.getSpacing();
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) offerViewHolder.itemLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, spacing);
                    offerViewHolder.itemLayout.setLayoutParams(params);
                }
                break;
            }
            case 1: { // tile wall
                Random rand = new Random();

                double low = 4.0;
                double high = 4.8;

                // nextDouble lies in [0, 1), so the value lies in [4.0, 4.8); a draw of 0.5 gives
                // 0.5 * 0.8 + 4.0 = 4.4, shown as "Rating: 4.4". Locale.US keeps a dot as decimal
                // separator, and a new value is drawn on every bind.
                double result = rand.nextDouble() * (high - low) + low;
                String rating = "Rating: " + String.format(Locale.US, "%.1f", result);
                offerViewHolder.description.setText(rating);
                break;
            }
            default: {
                offerViewHolder.description.setText(offer.getDescription());
                break;
            }
        }

        // Picasso loads asynchronously and ties the request to the ImageView, so a recycled view
        // ends up with this offer's image.
        Picasso.with(this.context).load(offer.getImageUrl()).into(offerViewHolder.image);

        // getCategory must not be null; matching is case-insensitive, so "games" and "Games" both
        // give "Play now".
        switch (offer.getCategory().toUpperCase()) {
            case "GAMES": {
                offerViewHolder.installButton.setText("Play now");
                break;
            }
            case "APPS": {
                offerViewHolder.installButton.setText("Get app");
                break;
            }
            default: {
                // the layout's own label, not the one a recycled holder kept from its last offer
                offerViewHolder.installButton.setText(offerViewHolder.installLabel);
                break;
            }
        }

        // The offer is captured at bind time. onOfferClicked is sent right after the link dialog
        // is started, while onOfferInstalled waits for that dialog's close callback.
        offerViewHolder.installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinkFinderDialog.CloseListener closeListener = new LinkFinderDialog.CloseListener() {
                    @Override
                    public void onClose() {
                        listener.onOfferInstalled(offer.getTitle());
                    }
                };

                LinkFinderDialog finderDialog = new LinkFinderDialog(context, closeListener);
                finderDialog.findAndOpen(offer.getPackageName(), offer);
                listener.onOfferClicked(offer.getTitle());
            }
        });
    }

    public static class OfferViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        Button installButton;
        /**
         * The button text as inflated, before any bind changes it, so the default category case
         * can restore it.
         */
        CharSequence installLabel;
        RelativeLayout itemLayout;

        /**
         * Both item layouts must contain all of these ids; installLabel is read here while the
         * button still holds its layout text.
         */
        public OfferViewHolder(View view) {
            super(view);
            image = view.findViewById(ResourceIds.ViewIds.image_ad);
            title = view.findViewById(ResourceIds.ViewIds.text_ad_title);
            description = view.findViewById(ResourceIds.ViewIds.text_ad_description);
            installButton = view.findViewById(ResourceIds.ViewIds.button_install_offer);
            installLabel = installButton.getText();
            itemLayout = view.findViewById(ResourceIds.ViewIds.popup_item_ad);
        }
    }

    @Override
    public int getItemCount() {
        return this.offers != null ? this.offers.size() : 0;
    }

    /**
     * Does not notify observers; the caller must call notifyDataSetChanged afterwards, as
     * OfferPopup.refreshContent does.
     */
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }
}
