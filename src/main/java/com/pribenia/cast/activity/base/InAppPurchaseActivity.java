/*
 * This layer adds billing on top of the ad base activity. It keeps ChromecastApplication's pro
 * flag and purchase list in step with BillingHelper, and it shows an offers ring chosen by pro
 * status. Between onStart and onStop the activity is registered with BillingHelper and listens for
 * a banner-click broadcast that opens the purchase flow; the started flag marks that window. A
 * purchase state change sets isPro through onPurchaseSuccess and then enables or disables static
 * ads. On becoming premium it logs an event, tells the purchase manager, lets the subclass react
 * through onAdsStateChanged and refreshes the cast session. Subclasses must implement
 * onAdsStateChanged and onPurchasesRefreshed.
 */
package com.pribenia.cast.activity.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.widget.Toast;

import com.billing.core.BillingHelper;
import com.billing.core.BillingListener;
import com.pribenia.cast.R;
import com.pribenia.cast.chromecast.CastSessionHelper;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.ProUtils;
import com.orsdk.offersrings.appwall.RingConfig;
import com.orsdk.offersrings.appwall.RingErrorListener;
import com.orsdk.offersrings.appwall.RingLoadCallback;
import com.orsdk.offersrings.ring.OffersRingController;
import com.staticads.lib.StaticAdsManager;

import com.pribenia.cast.utils.Logger;
import com.fenveto.EventLogger;
import java.util.Random;

public abstract class InAppPurchaseActivity extends AdBaseActivity {

    /**
     * True only between onStart and onStop; refreshPurchases checks it so the purchase flow
     * launches only while the activity is started.
     */
    private boolean started;

    /**
     * Registered in onStart and unregistered in onStop, so a banner click broadcast starts the
     * purchase flow only while this activity is started.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BillingHelper.launchPurchase(InAppPurchaseActivity.this);
        }
    };

    private final BillingListener billingListener = new BillingListener() {
        @Override
        public void onPurchaseStateChanged() {
            // Runs before the static ads toggle, so ChromecastApplication.isPro is already updated when ads are
            // enabled or disabled.
            onPurchaseSuccess();

            if (BillingHelper.isPremium()) {
                StaticAdsManager.disableAds();
            } else {
                StaticAdsManager.enableAds();
            }
        }

        @Override
        public void onPurchasesLoaded() {
            // The loaded purchases are copied into the application first, so onPurchasesRefreshed
            // already sees them.
            ChromecastApplication.setPurchases(BillingHelper.getPurchases());
            onPurchasesRefreshed();
        }
    };
    private OffersRingController offersRing = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ring spot id and colors are picked once at creation; a later change of pro status
        // doesn't rebuild the ring here.
        if (ProUtils.isPro()) {
            setupOffersRing("OFFERS_RING_SPOT_ID_PRO", "#c51162", "#ff1162");
        } else {
            setupOffersRing("OFFERS_RING_SPOT_ID", "#33b5ff", "#1190ee");
        }

        // sync state of purchases
        syncPremiumState();
    }

    private void syncPremiumState() {
        // Only the purchase manager's premium flag is set here, and ChromecastApplication.isPro is
        // written by onPurchaseSuccess. super.onCreate has already chosen the ad path from isPro
        // before this runs.
        ChromecastApplication.getPurchaseManager().setPremium(BillingHelper.isPremium());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingHelper.handleActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onStart() {
        // super.onStart runs first, so the ad libraries and the event bus are started before
        // billing.
        super.onStart();
        BillingHelper.onStart(this);
        BillingHelper.addListener(billingListener);
        started = true;

        // Purchases are copied on every start, not only when onPurchasesLoaded fires, so the
        // application holds BillingHelper's current list each time the activity comes back.
        ChromecastApplication.setPurchases(BillingHelper.getPurchases());

        registerReceiver(purchaseReceiver, new IntentFilter("BUY_PRO_BANNER_CLICK_ACTION"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that isn't registered throws IllegalArgumentException, so this
        // must stay paired with the registration in onStart.
        unregisterReceiver(purchaseReceiver);
        started = false;
        BillingHelper.onStop(this);
        BillingHelper.removeListener(billingListener);
    }

    protected void refreshPurchases() {
        // The purchase manager is refreshed on every call, while the purchase flow itself launches
        // only while started.
        ChromecastApplication.getPurchaseManager().refresh();

        if (started) {
            BillingHelper.launchPurchase(this);
        }
    }

    protected void onPurchaseSuccess() {
        // isPro is written for both outcomes, so a non-premium result sets it back to false and
        // adsSupported then reports ads as supported.
        ChromecastApplication.isPro = BillingHelper.isPremium();

        if (BillingHelper.isPremium()) {
            new EventLogger().sendEvent(900, ProUtils.PRO_PURCHASE_EVENT, null, null, this);

            ChromecastApplication.getPurchaseManager().onPurchaseComplete();

            onAdsStateChanged();

            CastSessionHelper.refreshSession();

            if (!isFinishing()) {
                new AlertDialog.Builder(this).setTitle("Thank you! ").setMessage("Thank you for upgrading to premium!").setPositiveButton(android.R.string.ok, null).create().show();
            }
        }
    }

    protected abstract void onAdsStateChanged();

    protected abstract void onPurchasesRefreshed();


    protected void reloadOffers() {
        try {
            // nextInt may be negative, and a negative odd value gives -1 here, which is still not
            // 0. For example, -7 % 2 is -1 and picks the second ring, while 4 % 2 is 0 and picks
            // the first. Exceptions from choosing or showing a ring are printed and not rethrown.
            loadOffersRing(new Random().nextInt() % 2 != 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadOffersRing(final boolean type) {
        if (isFinishing()) {
            return;
        }

        // true means the second ring. When the show call returns false, the ring is reloaded
        // behind an indefinite snackbar and then shown from the load callback.
        if (type ? !offersRing.showSecondRing() : !offersRing.showFirstRing()) {
            final Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.offfers_ring_reload_hint, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            offersRing.reload(getApplicationContext(), new RingLoadCallback() {

                @Override
                public void onLoaded() {
                    snackbar.dismiss();
                    if (type) {
                        offersRing.showSecondRing();
                    } else {
                        offersRing.showFirstRing();
                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    snackbar.dismiss();
                    String message = throwable.getMessage();
                    // Failures whose message starts with the host resolution text get the
                    // no-internet message; any other message, or a null one, gets the generic
                    // message.
                    Toast.makeText(getApplicationContext(), message != null && message.startsWith("Unable to resolve host") ? getString(R.string.no_internet_message) : getString(R.string.something_wrong_message), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void setupOffersRing(String spotId, String bgColor, String copyTextColor) {
        try {
            offersRing = new OffersRingController(spotId, getApplicationContext());

            RingErrorListener errorListener = new RingErrorListener() {
                // Both rings share one listener and so one counter: errors 1 to 5 from either ring
                // each trigger a retry, and from the sixth on none is made.
                private int failures = 0;

                @Override
                public void onError(Throwable ex) {
                    ++failures;
                    if (failures < 6) {
                        offersRing.retry(InAppPurchaseActivity.this);
                    }
                }
            };

            offersRing.initFirstRing(
                    this, new RingConfig.Builder()
                    .setRingIndex(0)
                    .setIconSize(20)
                    .setBackgroundColor(bgColor)
                    .setGradientColors(bgColor, bgColor)
                    .setTextColors("#ffffff", "#ffffff")
                    .setCopyTextColor(copyTextColor)
                    .setRows(2)
                    .setColumns(2)
                    .setSpacing(2)
                    .setTitleColor("#FFFFFF")
                    .build(),

                    errorListener
            );

            // The second ring sets only a row count, while the first has 2 rows, 2 columns and
            // spacing 2; both use the same colors.
            offersRing.initSecondRing(
                    this, new RingConfig.Builder()
                    .setRingIndex(1)
                    .setIconSize(20)
                    .setBackgroundColor(bgColor)
                    .setGradientColors(bgColor, bgColor)
                    .setTextColors("#ffffff", "#ffffff")
                    .setCopyTextColor(copyTextColor)
                    .setTitleColor("#FFFFFF")
                    .setRows(2)
                    .build(),

                    errorListener
            );

        } catch (Exception e) {
            // A failure during setup is only logged, so onCreate carries on.
            Logger.exception(e);
        }


    }

}
