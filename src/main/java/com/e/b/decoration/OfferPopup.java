/*
 * Shows offers in a dialog, either as a list under one featured offer or as a two-column grid.
 * Offers whose app already has a launcher entry on the device are left out, and the class reports
 * which offers the user saw. The constructor builds the dialog through setupDialog, which may
 * style it with applyCustomStyle, then snapshots installed packages. setOffers filters its input
 * and resets the impression bits; refreshContent picks the featured offer in list mode and hands
 * the rest to the shared OfferAdapter. Scroll and layout events mark completely visible adapter
 * positions in a BitSet, and closing the dialog sends the featured offer plus every marked offer
 * to the ImpressionManager. setOffers must run before show, which does nothing while offers is
 * null.
 */
package com.e.b.decoration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.offerwall.ui.resources.ResourceIds;
import com.offerwall.sdk.model.Offer;
import com.offerwall.sdk.util.Logger;
import com.e.b.impression.ImpressionManager;
import com.e.b.storage.LinkFinderDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class OfferPopup {
    private RecyclerView recyclerView;
    /**
     * The filtered list, shared by reference with the adapter; in list mode its first element is
     * removed once it becomes the featured offer, so index i here equals adapter position i.
     */
    private List<Offer> offers;
    private int layoutType = 0;
    /**
     * Set by hideFeaturedOffer; while true, refreshContent keeps every offer in the list instead
     * of lifting out the first.
     */
    private boolean featuredHidden = false;
    /**
     * Set only by refreshContent in list mode; reportImpressions counts it as seen whenever it is
     * set.
     */
    private Offer featuredOffer = null;
    private Dialog dialog;
    private Context context;
    private OfferListener listener;
    private OfferAdapter adapter;
    /**
     * Bit i is set once adapter position i has been completely visible; created by setOffers and
     * cleared on every show.
     */
    private BitSet impressionBits;
    private ImpressionManager tracker;
    private String deviceId;
    private String placementId;
    /**
     * Lower-cased package names of apps with a launcher activity, without duplicates.
     */
    private ArrayList<String> packageNames = new ArrayList<>();
    OfferConfig config;

    // impressions are only reported when this is 1
    private int reportType = 1;

    /**
     * The assignment order matters: setupDialog reads layoutType, config, adapter and dialog, and
     * hideFeaturedOffer needs the content view that setupDialog installs.
     */
    public OfferPopup(Context context, OfferConfig config, OfferListener listener, ImpressionManager tracker, String deviceId, String placementId) {
        this.adapter = new OfferAdapter(context, config, listener);
        this.context = context;
        this.layoutType = config.getLayoutType();
        this.listener = listener;
        this.tracker = tracker;
        this.deviceId = deviceId;
        this.placementId = placementId;
        this.config = config;
        this.dialog = new Dialog(this.context, ResourceIds.StyleIds.CustomDialog);
        setupDialog();

        //This section is to check whether apps that we offer are already installed.
        loadInstalledPackages();

        //hide the featured view
        if (config.shouldHideFeatured()) {
            hideFeaturedOffer();
        }
    }//OfferPopup

    /**
     * A linear contains check keeps duplicates out; an app with several launcher activities would
     * otherwise be added once per activity.
     */
    public void addPackageName(String packageName) {
        if (!packageNames.contains(packageName)) {
            packageNames.add(packageName);
        }
    }

    /**
     * Compares the lower-cased name with the lower-cased snapshot, so letter case does not matter.
     * A name containing the one hard-coded string always counts as installed, so setOffers drops
     * that offer. A null name throws NullPointerException.
     */
    public boolean isPackageInstalled(String packageName) {
        if (packageName.contains("tv.example.player.cast")) {
            return true;    //return as true to skip this package
        }

        return packageNames.contains(packageName.toLowerCase());
    }

    public void clearPackageNames() {
        packageNames.clear();
    }

    /**
     * Rebuilds the snapshot from scratch. Only packages with a MAIN/LAUNCHER activity are found,
     * so an installed app without a launcher entry counts as not installed. The snapshot is taken
     * in the constructor and changes only when this is called again.
     */
    public void loadInstalledPackages() {
        clearPackageNames();

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> installedApps = packageManager.queryIntentActivities(intent, 0);

        //check if offer package is installed
        for (ResolveInfo ri : installedApps) {
            String name = ri.activityInfo.applicationInfo.packageName.toString();
            addPackageName(name.toLowerCase());
        }
    }

    /**
     * Looks views up in the dialog, so it must run after setContentView. Each setting applies only
     * when its config value is set (non-null for colors, not -1 for sizes), and Color.parseColor
     * throws IllegalArgumentException on a string it cannot parse.
     */
    private void applyCustomStyle() {
        switch (layoutType) {
            case 0: // list wall

                if (config.getPrimaryColor() != null) {
                    String primary = config.getPrimaryColor();
                    TextView more_offers_x = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_list);
                    TextView more_offers_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_title_list);
                    TextView text_featured_ad_header_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_header_title);

                    more_offers_x.setBackgroundColor(Color.parseColor(primary));
                    more_offers_title.setBackgroundColor(Color.parseColor(primary));
                    text_featured_ad_header_title.setBackgroundColor(Color.parseColor(primary));

                    TextView text_powered_by_list = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_powered_by_list);
                    text_powered_by_list.setBackgroundColor(Color.parseColor(primary));
                }
                if (config.getSecondaryColor() != null) {
                    String secondary = config.getSecondaryColor();

                    TextView text_featured_ad_header_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_header_title);
                    TextView more_offers_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_title_list);
                    TextView text_powered_by_list = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_powered_by_list);
                    TextView more_offers_x = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_list);

                    text_featured_ad_header_title.setTextColor(Color.parseColor(secondary));
                    more_offers_title.setTextColor(Color.parseColor(secondary));
                    text_powered_by_list.setTextColor(Color.parseColor(secondary));
                    more_offers_x.setTextColor(Color.parseColor(secondary));
                }
                if (config.getWallBackgroundColor() != null) {
                    String wallBackground = config.getWallBackgroundColor();
                    RelativeLayout background_offer_wall = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.offer_wall_type_list);
                    background_offer_wall.setBackgroundColor(Color.parseColor(wallBackground));
                }
                // The featured title falls back to the primary color when no title color is set.
                if (config.getFeaturedTitleColor() != null) {
                    String title = config.getFeaturedTitleColor();
                    TextView text_featured_ad_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_title);
                    text_featured_ad_title.setTextColor(Color.parseColor(title));
                } else if (config.getPrimaryColor() != null) {
                    String title = config.getPrimaryColor();
                    TextView text_featured_ad_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_title);
                    text_featured_ad_title.setTextColor(Color.parseColor(title));
                }

                if (config.getFeaturedDescriptionColor() != null) {
                    String description = config.getFeaturedDescriptionColor();
                    TextView text_featured_ad_description = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_description);
                    text_featured_ad_description.setTextColor(Color.parseColor(description));
                }

                if (config.getFeaturedLayoutColor() != null) {
                    String featuredLayout = config.getFeaturedLayoutColor();
                    RelativeLayout featured_offer_layout = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.featured_offer_layout);
                    featured_offer_layout.setBackgroundColor(Color.parseColor(featuredLayout));
                }

                // The featured button follows the same rules as the adapter's row buttons: the
                // pressed pair when all four install colors are set, otherwise primary background
                // with secondary text that stays the same when pressed.
                final Button installButton = (Button) this.dialog.findViewById(ResourceIds.ViewIds.button_featured_ad_install_offer);

                if (config.getInstallBackgroundColor() != null && config.getInstallPressedBackgroundColor() != null
                        && config.getInstallTextColor() != null && config.getInstallPressedTextColor() != null) {

                    final String normalBg = config.getInstallBackgroundColor();
                    final String pressedBg = config.getInstallPressedBackgroundColor();
                    final String normalText = config.getInstallTextColor();
                    final String pressedText = config.getInstallPressedTextColor();

                    installButton.setBackgroundColor(Color.parseColor(normalBg));
                    installButton.setTextColor(Color.parseColor(normalText));

                    // Returning false lets the click listener that refreshContent sets on this
                    // button still receive the tap.
                    installButton.setOnTouchListener(new View.OnTouchListener() {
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
                } else if (config.getPrimaryColor() != null && config.getSecondaryColor() != null) {

                    final String normalBg = config.getPrimaryColor();
                    final String normalText = config.getSecondaryColor();

                    installButton.setBackgroundColor(Color.parseColor(normalBg));
                    installButton.setTextColor(Color.parseColor(normalText));

                    installButton.setOnTouchListener(new View.OnTouchListener() {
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

                // The cast requires the wall's root view to have FrameLayout params; the margin
                // applies in pixels on all four sides, and the padding below does the same.
                if (config.getMargin() != -1) {

                    int margin = config.getMargin();
                    RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.offer_wall_type_list);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                    params.setMargins(margin, margin, margin, margin);
                    layout.setLayoutParams(params);
                }
                if (config.getPadding() != -1) {
                    int padding = config.getPadding();
                    RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.offer_wall_type_list);
                    layout.setPadding(padding, padding, padding, padding);
                }
                break;
            // The tile wall has no featured block, so only the header, footer and wall background
            // are styled here.
            case 1: // tile wall
                if (config.getPrimaryColor() != null) {
                    String primary = config.getPrimaryColor();
                    TextView more_offers_x = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_tile);
                    TextView more_offers_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_title_tile);

                    more_offers_x.setBackgroundColor(Color.parseColor(primary));
                    more_offers_title.setBackgroundColor(Color.parseColor(primary));

                    TextView text_powered_by_tile = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_powered_by_tile);
                    text_powered_by_tile.setBackgroundColor(Color.parseColor(primary));
                }
                if (config.getSecondaryColor() != null) {
                    String secondary = config.getSecondaryColor();

                    TextView more_offers_title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_title_tile);
                    TextView powered_by = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_powered_by_tile);
                    TextView more_offers_x = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_tile);

                    more_offers_title.setTextColor(Color.parseColor(secondary));
                    powered_by.setTextColor(Color.parseColor(secondary));
                    more_offers_x.setTextColor(Color.parseColor(secondary));
                }
                if (config.getWallBackgroundColor() != null) {

                    String wallBackground = config.getWallBackgroundColor();
                    RelativeLayout background_offer_wall = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.offer_wall_type_tile);
                    background_offer_wall.setBackgroundColor(Color.parseColor(wallBackground));

                }
                if (config.getMargin() != -1) {
                    int margin = config.getMargin();
                    RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.offer_wall_type_tile);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                    params.setMargins(margin, margin, margin, margin);
                    layout.setLayoutParams(params);
                }
                if (config.getPadding() != -1) {
                    int padding = config.getPadding();
                    RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(ResourceIds.ViewIds.offer_wall_type_tile);
                    layout.setPadding(padding, padding, padding, padding);
                }
                break;
            default:
                break;
        }
    }

    /**
     * requestWindowFeature must precede setContentView, which Android enforces with an exception,
     * and applyCustomStyle follows setContentView because it looks views up.
     */
    private void setupDialog() {
        switch (this.layoutType) {
            case 0: { // list wall

                // 1. Pass dialog a content view.
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.dialog.setContentView(ResourceIds.LayoutIds.popup_list);

                //apply custom style to the wall if enable
                if (config.isCustomStyleEnabled()) {
                    applyCustomStyle();
                }

                //2. setup the recyclerview

                this.recyclerView = (RecyclerView) dialog.findViewById(ResourceIds.ViewIds.recycler_view_ads_list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
                this.recyclerView.setLayoutManager(layoutManager);
                this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                this.recyclerView.setAdapter(adapter);

                final TextView crossButton = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_list);
                // Dialog.dismiss does not trigger the OnCancelListener set below, so closing with
                // the cross reports impressions once.
                crossButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OfferPopup.this.dialog.dismiss();
                        reportImpressions();
                    }
                });
                break;
            }
            case 1: { // tile wall
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.dialog.setContentView(ResourceIds.LayoutIds.popup_tile);

                //apply custom style to the wall if enable
                if (config.isCustomStyleEnabled()) {
                    applyCustomStyle();
                }

                TextView crossButton = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_tile);
                // Raises the cross above overlapping views so that it receives the taps.
                crossButton.bringToFront();

                this.recyclerView = (RecyclerView) dialog.findViewById(ResourceIds.ViewIds.recycler_view_ads_tile);
                this.recyclerView.setHasFixedSize(true);

                // Two columns per row.
                GridLayoutManager layoutManager = new GridLayoutManager(this.context, 2);
                this.recyclerView.setLayoutManager(layoutManager);

                // default spacing between tiles when none is configured
                int spacing = config.getSpacing();
                // Example: a configured spacing of -1 becomes 5; any other value, including 0, is
                // passed through unchanged.
                if (spacing == -1) {
                    spacing = 5;
                }
                this.recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL, spacing, 2));
                this.recyclerView.setAdapter(adapter);
                TextView crossButton2 = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_tile);
                crossButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OfferPopup.this.dialog.dismiss();
                        reportImpressions();
                    }
                });
                break;
            }
            default: {
                break;
            }
        }

        // the back button and a tap outside cancel the dialog without the cross's click, so they report here
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reportImpressions();
            }
        });

        // Each scroll state change (dragging, settling, idle) rereads the completely visible
        // range, so offers scrolled past are marked too.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                recordVisibleImpressions();
            }
        });

        // Layout changes cover the first display, before any scroll, and later rebinds after
        // refreshContent.
        this.recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                OfferPopup.this.recordVisibleImpressions();
            }
        });
    }

    /**
     * Inserts the offers whose apps are not installed yet
     * into the wall layout and refreshes the content.
     */
    public void setOffers(List<Offer> offers) {
        // The argument must not be null. The old list is emptied before being replaced, and the
        // adapter still points at it until refreshContent hands over the new one.
        if (this.offers != null) {
            this.offers.clear();
        }

        this.offers = new ArrayList<Offer>();

        //check if API offer are already installed in the device
        for (int i = 0; i < offers.size(); i++) {

            // Example: five offers of which two are installed leave three, and the BitSet is
            // created for those three.
            if (!isPackageInstalled(offers.get(i).getPackageName())) {
                this.offers.add(offers.get(i));
            }
        }

        this.impressionBits = new BitSet(this.offers.size());
        this.impressionBits.clear();
        refreshContent();
    }

    /**
     * Show the offer wall that we are using.
     * <p>
     * Can only be called from main.
     */
    public void show() {
        // Does nothing until setOffers has run. Clearing the bits makes each showing count views
        // afresh; featuredOffer is not reset and is still reported.
        if (this.offers != null) {
            if (this.dialog != null) {
                this.impressionBits.clear();
                this.dialog.show();
            } else {
                this.dialog = new Dialog(this.context);
                this.impressionBits.clear();
                setupDialog();
                this.dialog.show();
            }
        }
    }

    //hides the featured ad
    //currently only the list layout has featured ads
    public void hideFeaturedOffer() {
        // Only the list layout has a featured area; setting featuredHidden makes the next
        // refreshContent leave offer 0 in the list.
        if (layoutType == 0) {
            RelativeLayout featuredLayout = this.dialog.findViewById(ResourceIds.ViewIds.featured_offer_layout);
            featuredLayout.setVisibility(View.GONE);

            //adjust tile/header
            TextView text_more_offers_title_list = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_title_list);
            // The header takes the list header height from dimension resources once the featured
            // block is gone.
            text_more_offers_title_list.setHeight(this.context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.popup_header_title_height_list));

            //set the cross to front to make clickable
            final TextView crossButton = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_more_offers_x_list);
            crossButton.bringToFront();

            featuredHidden = true;
        }
    }

    /**
     * Acts only once offers is non-null, and calls onFinished after each such refresh.
     */
    public void refreshContent() {
        if (this.offers != null) {
            switch (this.layoutType) {
                case 0: { // list wall

                    // An empty list skips this block and leaves featuredOffer unchanged. Example:
                    // filtered offers [A, B, C] make A featured and leave the adapter showing [B,
                    // C], so impression bit 0 then means B.
                    if (!featuredHidden && !this.offers.isEmpty()) {
                        //
                        //BUILD THE FEATURED CONTENT
                        //

                        //get the first offer as the most featured content
                        this.featuredOffer = this.offers.get(0);

                        ImageView contentImage = (ImageView) this.dialog.findViewById(ResourceIds.ViewIds.image_featured_ad_image);
                        Picasso.with(this.context).load(this.featuredOffer.getImageUrl()).into(contentImage);
                        TextView title = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_title);
                        TextView description = (TextView) this.dialog.findViewById(ResourceIds.ViewIds.text_featured_ad_description);
                        title.setText(this.featuredOffer.getTitle());
                        description.setText(this.featuredOffer.getDescription());
                        Button buttonFeaturedInstall = (Button) this.dialog.findViewById(ResourceIds.ViewIds.button_featured_ad_install_offer);

                        // Categories other than games and apps keep the button's current text.
                        switch (this.featuredOffer.getCategory().toUpperCase()) {
                            case "GAMES": {
                                buttonFeaturedInstall.setText("Play now");
                                break;
                            }
                            case "APPS": {
                                buttonFeaturedInstall.setText("Get app");
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // The listener reads the featuredOffer field when tapped, not when it is
                        // set up.
                        buttonFeaturedInstall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                LinkFinderDialog.CloseListener closeListener = new LinkFinderDialog.CloseListener() {
                                    @Override
                                    public void onClose() {
                                        listener.onOfferInstalled(featuredOffer.getTitle());
                                    }
                                };

                                LinkFinderDialog finderDialog = new LinkFinderDialog(context, closeListener);
                                finderDialog.findAndOpen(featuredOffer.getPackageName(), featuredOffer);
                                listener.onOfferClicked(featuredOffer.getTitle());
                            }
                        });

                        //
                        //BUILD THE NORMAL LIST VIEW BELOW
                        //

                        //remove the featured ad (which is at offers(0)) from the rest of the ads.
                        this.offers.remove(0);
                    }

                    //sets the offer list to the recycler view adapter
                    adapter.setOffers(this.offers);

                    // Needed because adapter.setOffers does not notify.
                    adapter.notifyDataSetChanged();

                    break;
                }
                // The grid has no featured offer; every filtered offer goes to the adapter.
                case 1: { // tile wall
                    //sets the offer list to the recycled view adapter
                    adapter.setOffers(this.offers);
                    adapter.notifyDataSetChanged();
                }
                default: {
                    break;
                }
            }
            listener.onFinished();
        }
    }

    /**
     * Returns -1 when no item is completely visible or the layout type is neither 0 nor 1; partly
     * visible items at the edges are not counted.
     */
    public int getFirstVisiblePosition() {
        int firstVisiblePosition = -1;
        switch (layoutType) {
            case 0: {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                break;
            }
            case 1: {
                // GridLayoutManager extends LinearLayoutManager, so the same completely-visible
                // lookup applies.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                break;
            }
            default: {
                break;
            }
        }
        return firstVisiblePosition;
    }

    /**
     * Same rules as getFirstVisiblePosition, for the last completely visible item.
     */
    public int getLastVisiblePosition() {
        int lastVisiblePosition = -1;
        switch (layoutType) {
            case 0: {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                break;
            }
            case 1: {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                break;
            }
            default: {
                break;
            }
        }
        return lastVisiblePosition;
    }

    /**
     * BitSet.set takes an exclusive end, hence the + 1: first 2 and last 5 set bits 2 to 5. Bits
     * only accumulate here; show and setOffers clear them.
     */
    public void recordVisibleImpressions() {
        int firstVisiblePosition = getFirstVisiblePosition();
        int lastVisiblePosition = getLastVisiblePosition();

        if (firstVisiblePosition > -1 && lastVisiblePosition > -1) {
            impressionBits.set(firstVisiblePosition, lastVisiblePosition + 1);
        }
    }

    public void reportImpressions() {
        if (reportType == 1) {
            // Whole seconds since the epoch as a decimal string; 1234567 ms gives "1234".
            String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            List<Offer> newRecord = new ArrayList<>();

            //start the impression record with featured offer
            if (featuredOffer != null) {
                newRecord.add(featuredOffer);
                Logger.log("impres report", featuredOffer.getTitle());
            }

            // BitSet.size is the allocated bit count, usually above the offer count, but unmarked
            // bits read false, so only marked positions fetch an offer; each bit index is a
            // position in offers.
            for (int i = 0; i < impressionBits.size(); i++) {
                if (impressionBits.get(i)) {
                    newRecord.add(offers.get(i));
                    Logger.log("impres report", offers.get(i).getTitle());
                }
            }


            // The featured offer, when set, leads the list, followed by the marked offers in
            // position order.
            tracker.reportImpressions(newRecord, deviceId, placementId, timestamp, false);
        }
    }//reportImpressions


}//OfferPopup
