/*
 * Shows every ad from the launching intent as a vertical list of rows separated by gray dividers,
 * then reports the impression. onCreate inflates one row per ad into a single container. bindItem
 * fills the image, title, description and install count, and both the image and the install button
 * call openAd from BaseActivity with that row's ad. Logging and AdReporter.trackAds run only after
 * all rows are built, using the intent's "app_id".
 */
package com.evbemex.lib.interstitial;

import android.graphics.Color;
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

public class InterstitialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ArrayList<Ad> items = getIntent().getParcelableArrayListExtra("ads");
        ViewGroup container = (ViewGroup) findViewById(R.id.items_container);

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // No cap applies here, so every ad in the list gets its own row.
        for (int i = 0; i < items.size(); i++) {
            View contentView = layoutInflater.inflate(R.layout.interstitial_item, container, false);

            Ad item = items.get(i);
            bindItem(item, contentView);
            container.addView(contentView);

            // A divider follows each row except the last, so three ads give row, divider, row,
            // divider, row.
            if (i != items.size() - 1) {
                View divider = createDivider();
                // The divider is full width and 2 tall, and that height is in raw pixels, not dp,
                // so it looks thinner on denser screens.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                container.addView(divider, layoutParams);
            }
        }

        String appId = getIntent().getStringExtra("app_id");
        new ImpressionLogger("EvbeMex InterstitialActivity", this).log("Report impression");
        new AdReporter(this).trackAds(items, appId);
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

        TextView description = (TextView) contentView.findViewById(R.id.description);
        description.setText(ad.getDescription());

        TextView installs = (TextView) contentView.findViewById(R.id.installs);
        installs.setText(ad.getInstalls());

        View installButton = contentView.findViewById(R.id.install_button);
        // This does the same as tapping the image, so either control opens this row's ad.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAd(ad);
            }
        });
    }

    /**
     * The view's only content is its gray background, and onCreate gives it its size when adding
     * it.
     */
    private View createDivider() {
        View view = new View(this);
        view.setBackgroundColor(Color.GRAY);
        return view;
    }
}
