/*
 * Robolectric tests that start the two ad wall activities with two ads and an app id in the
 * intent, check the views built from those ads, and check that tapping an ad opens its market
 * link.
 */
package com.evbemex.lib.interstitial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbemex.lib.R;
import com.evbemex.lib.common.Ad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {

    private static <T extends Activity> T start(Class<T> type) {
        ArrayList<Ad> ads = new ArrayList<>();
        ads.add(new Ad("1", "Player One", "Plays all", "http://127.0.0.1:9/1.png", "market://details?id=one", "1,000+", 4.26));
        ads.add(new Ad("2", "Radio Two", "Listen", "http://127.0.0.1:9/2.png", "market://details?id=two", "50,000+", 3.0));
        Intent intent = new Intent().putParcelableArrayListExtra("ads", ads).putExtra("app_id", "cast");
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void cardsWallShowsAdsAndOpensOne() {
        CardsAppWallActivity activity = start(CardsAppWallActivity.class);
        ViewGroup row = activity.findViewById(R.id.row_1_container);
        assertEquals(2, row.getChildCount());
        assertEquals("Player One", ((TextView) row.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The rating is shown with one decimal: 4.26 rounds to 4.3.
        assertEquals("4.3", ((TextView) row.getChildAt(0).findViewById(R.id.rating)).getText().toString());
        assertEquals("Radio Two", ((TextView) row.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // Clicking the second card's image must open that ad's link, not the first one's.
        row.getChildAt(1).findViewById(R.id.image).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=two", opened.getDataString());
    }

    @Test
    public void interstitialListsAdsWithDividersAndInstallOpensAd() {
        InterstitialActivity activity = start(InterstitialActivity.class);
        ViewGroup items = activity.findViewById(R.id.items_container);
        assertEquals(3, items.getChildCount()); // two ads, one divider
        assertEquals("Plays all", ((TextView) items.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals("50,000+", ((TextView) items.getChildAt(2).findViewById(R.id.installs)).getText().toString());

        // The install button in the first item, at index 0, opens the first ad's link.
        items.getChildAt(0).findViewById(R.id.install_button).performClick();
        assertEquals("market://details?id=one", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
