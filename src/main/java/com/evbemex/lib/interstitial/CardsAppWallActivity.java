/*
 * Shows up to nine ad cards from the launching intent in a three-by-three grid, then reports the
 * impression. onCreate reads the "ads" list and hands it to populateRows, which places each card
 * in one of three fixed row containers. bindItem fills each card's image, title and rating, and
 * tapping the image calls openAd from BaseActivity. Once the cards are built, an impression is
 * logged and the list is passed to AdReporter with the intent's "app_id".
 */
package com.evbemex.lib.interstitial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evbemex.lib.logging.ImpressionLogger;
import com.evbemex.lib.common.Ad;
import com.evbemex.lib.common.AdReporter;
import com.evbemex.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardsAppWallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_app_wall);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ArrayList<Ad> items = getIntent().getParcelableArrayListExtra("ads");
        populateRows(items);

        String appId = getIntent().getStringExtra("app_id");
        new ImpressionLogger("EvbeMex InterstitialActivity", this).log("Report impression");
        // The whole list is reported, including any ads past the ninth that populateRows did not
        // display.
        new AdReporter(this).trackAds(items, appId);
    }

    private void populateRows(List<Ad> items) {
        // At most nine cards, three per row
        int maxIndex = Math.min(items.size(), 9);

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        for (int i = 0; i < maxIndex; i++) {
            ViewGroup container;
            // Integer division picks the row: indices 0 to 2 give 0, 3 to 5 give 1, and 6 to 8
            // give 2, so i = 4 goes into row_2_container.
            if (i / 3 == 0) {
                container = (ViewGroup) findViewById(R.id.row_1_container);
            } else if (i / 3 == 1) {
                container = (ViewGroup) findViewById(R.id.row_2_container);
            } else {
                container = (ViewGroup) findViewById(R.id.row_3_container);
            }

            // Passing the container with attachToRoot false gives the card that row's layout
            // params without attaching it; addView below does the attaching.
            View contentView = layoutInflater.inflate(R.layout.activity_cards_app_wall_item, container, false);

            final Ad item = items.get(i);
            bindItem(item, contentView);
            container.addView(contentView);

        }
    }

    private void bindItem(final Ad ad, View contentView) {
        ImageView image = (ImageView) contentView.findViewById(R.id.image);
        Glide.with(getApplicationContext())
                .load(ad.getImageUrl())
                .into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAd(ad);
            }
        });

        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setText(ad.getTitle());

        TextView rating = (TextView) contentView.findViewById(R.id.rating);
        // Locale.US keeps a dot as the decimal separator on any device locale, and %.1f keeps one
        // decimal, so 4.26 shows as "4.3".
        rating.setText(String.format(Locale.US, "%.1f", ad.getRating()));
    }
}
