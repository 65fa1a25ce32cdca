/*
 * Buys premium on MainActivity in two ways, through the banner's broadcast and through the
 * overflow menu's "Go premium" entry. The billing answer is set by writing BillingHelper's private
 * static paid field. tearDown resets both that field and ChromecastApplication.isPro, since both
 * are static and would otherwise carry over into later tests. The tests check the thanks dialog,
 * isPro, isPremium and whether ads are still supported.
 */
package com.pribenia.cast.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.billing.core.BillingHelper;
import com.billing.core.BillingListener;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.utils.ChromecastApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Buying premium from the banner's broadcast on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {

    @After
    public void tearDown() throws Exception {
        setPaid(false);
        ChromecastApplication.isPro = false;
    }

    /** The billing stand-in's answer; only a test sets it. */
    private static void setPaid(boolean paid) throws Exception {
        // setBoolean works only on a boolean field; a renamed field fails with
        // NoSuchFieldException.
        Field field = BillingHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    private static void buy(MainActivity activity) {
        // After the broadcast, idle runs the receiver and whatever it posts, so the assertions see
        // the result of the purchase.
        activity.sendBroadcast(new Intent("BUY_PRO_BANNER_CLICK_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPurchaseBillingLeavesUnpaidKeepsTheAdsAndAPaidOneThanksAndTurnsThemOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the stored state comes from billing, not from its default
        assertFalse(ChromecastApplication.getInstance().isPremium());

        buy(activity);
        // When the purchase ends unpaid, no dialog is shown and the ads stay on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ChromecastApplication.isPro);
        assertTrue(activity.adsSupported());
        assertFalse(ChromecastApplication.getInstance().isPremium());

        // The same broadcast with billing now paid must show the thanks message, set isPro and
        // turn off the ads.
        setPaid(true);
        buy(activity);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(thanks.isShowing());
        assertEquals("Thank you for upgrading to premium!", shadowOf(thanks).getMessage().toString());
        assertTrue(ChromecastApplication.isPro);
        assertFalse(activity.adsSupported());
        assertTrue(ChromecastApplication.getInstance().isPremium());
    }

    /** Opens the overflow menu as a tap on its button does and taps the entry with this title; false if it has none. */
    private static boolean tapInOverflow(MainActivity activity, String title) {
        // The overflow button is found by its content description, and the menu opens in a window
        // of its own, so every view registered with the window manager is searched for the entry's
        // text.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        found.clear();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            window.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        }
        // Returning false rather than failing lets a test assert whether the entry is present.
        if (found.isEmpty()) return false;
        View row = found.get(0);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    @Test
    public void thePremiumEntryLaunchesAPurchaseThatEndsUnpaidAndStays() {
        // visible() attaches the decor view, which the overflow button and the menu window need
        // before tapInOverflow can find them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        final int[] purchases = {0};
        // Counts each onPurchaseStateChanged call, so the test can see that the tap started
        // exactly one purchase.
        BillingHelper.addListener(new BillingListener() {
            public void onPurchaseStateChanged() { purchases[0]++; }
            public void onPurchasesLoaded() { }
        });

        assertTrue(tapInOverflow(activity, "Go premium"));
        assertEquals(1, purchases[0]);
        assertFalse(ChromecastApplication.isPro);
        assertTrue(activity.adsSupported());
        // The entry is still in the menu after a purchase that ends unpaid.
        assertTrue(tapInOverflow(activity, "Go premium"));
    }
}
