package com.pribenia.cast.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.billing.core.BillingHelper;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.utils.ChromecastApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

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
        Field field = BillingHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    private static void buy(MainActivity activity) {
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
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ChromecastApplication.isPro);
        assertTrue(activity.adsSupported());
        assertFalse(ChromecastApplication.getInstance().isPremium());

        setPaid(true);
        buy(activity);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(thanks.isShowing());
        assertEquals("Thank you for upgrading to premium!", shadowOf(thanks).getMessage().toString());
        assertTrue(ChromecastApplication.isPro);
        assertFalse(activity.adsSupported());
        assertTrue(ChromecastApplication.getInstance().isPremium());
    }
}
