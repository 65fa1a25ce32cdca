package com.pribenia.cast.dialog.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChromecastControlMediaButtonTest {

    @Test
    public void choosesTheDeviceThenDisconnectsFromTheConnectedDialog() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastLibManager.initialize(activity, new CastConfiguration.Builder("APP").build());
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        MediaRouter router = MediaRouter.getInstance(activity);
        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        ChromecastControlMediaButton button = new ChromecastControlMediaButton(activity);
        button.setRouteSelector(CastContext.getSharedInstance(activity).getMergedSelector());
        activity.setContentView(button);
        idle();

        // Not connected: the VPN warning first, then the chooser with the stand-in device.
        assertTrue(button.performClick());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog chooser = dialog(activity, ChromecastControlMediaButton.CHOOSER_FRAGMENT_TAG);
        RecyclerView list = chooser.findViewById(R.id.chromecast_device_list);
        assertEquals(1, list.getChildCount());
        TextView name = list.getChildAt(0).findViewById(R.id.chromecast_device_name);
        assertEquals(System.getProperty("cast.device.name", "Chromecast (127.0.0.1)"), name.getText().toString());
        list.getChildAt(0).performClick();
        idle();
        assertNotNull(sessions.getCurrentCastSession());
        assertTrue(CastLibManager.getInstance().isConnected());
        assertFalse(chooser.isShowing());

        // Connected and idle: the connected dialog lists the device, highlighted; Disconnect ends the session.
        assertTrue(button.performClick());
        idle();
        Dialog connected = dialog(activity, ChromecastControlMediaButton.CONNECTED_FRAGMENT_TAG);
        RecyclerView connectedList = connected.findViewById(R.id.chromecast_device_list);
        TextView connectedName = connectedList.getChildAt(0).findViewById(R.id.chromecast_device_name);
        assertEquals(activity.getResources().getColor(R.color.white), connectedName.getCurrentTextColor());
        connected.findViewById(R.id.disconnect_btn_view).performClick();
        idle();
        assertNull(sessions.getCurrentCastSession());
        assertFalse(CastLibManager.getInstance().isConnected());
        assertTrue(router.getSelectedRoute().isDefault());
        assertFalse(connected.isShowing());
    }

    private static Dialog dialog(AppCompatActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(f.getDialog().isShowing());
        return f.getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
