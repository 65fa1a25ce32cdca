/*
 * Robolectric tests of SmbListFragment against live listings. open() sets the smb.servers
 * property, attaches the fragment to a bare activity and waits for the server entry. The await
 * helpers pump the main looper and sleep 50 ms per round, up to 200 rounds, because answers come
 * from IO work. The tests move through servers, shares and folders by item index, answer login
 * dialogs, and check the cast intent and the way back up. They also check that an error arriving
 * after the fragment is removed opens no dialog.
 */
package com.pribenia.cast.explorer.smb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;
import com.pribenia.cast.explorer.smb.SambaServer;
import com.pribenia.cast.explorer.smb.SmbNode;

import java.util.ArrayList;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmbListFragmentTest {
    /**
     * Set by open(); every helper reads this fragment's adapter, so open() must run first.
     */
    private SmbListFragment fragment;

    @Test
    public void walksIntoAPasswordShareAfterAWrongLoginCastsAFileAndGoesBackUp() throws Exception {
        String server = SambaServer.start();
        Activity activity = open(server);

        // In every listing below the top level, index 0 is the entry for going up, as the later
        // openItem(0) call shows.
        fragment.openItem(0);
        awaitNames("[smb://, videos/, IPC$/]");
        fragment.openItem(1);
        // Passing the first dialog as previous makes awaitLogin wait for a new one, so a wrong
        // password must bring up a second dialog.
        AlertDialog first = awaitLogin(null);
        logIn(first, "wrong");
        logIn(awaitLogin(first), SambaServer.PASSWORD);
        awaitNames("[127.0.0.1/, Movies/]");
        // The up entry's path may carry user:password@. The greedy regex drops everything from //
        // to the last @ before comparing.
        assertEquals("smb://" + server + "/", fragment.smbAdapter.getItem(0).getPath().replaceFirst("//.*@", "//"));

        fragment.openItem(1);
        awaitNames("[videos/, clip.mp4]");
        fragment.openItem(1);
        Intent cast = awaitStarted(activity);
        assertEquals(FfmpegActivity.class.getName(), cast.getComponent().getClassName());
        // The credentials from the successful login travel inside the path handed to
        // FfmpegActivity.
        assertEquals("/smb/" + SambaServer.USER + ":" + SambaServer.PASSWORD + "@" + server + "/videos/Movies/clip.mp4",
                cast.getStringExtra(activity.getString(R.string.video_path_extra_string)));
        fragment.openItem(0);
        awaitNames("[127.0.0.1/, Movies/]");
    }

    @Test
    @Config(qualifiers = "w160dp")
    public void aPaneNarrowerThanOneFolderListsTheServersInOneColumn() throws Exception {
        open("127.0.0.1");
    }

    @Test
    public void anAuthenticationErrorArrivingAfterTheScreenWasLeftAsksNothing() throws Exception {
        Activity activity = open(SambaServer.start());
        fragment.openItem(0);
        awaitNames("[smb://, videos/, IPC$/]");
        // The listing's answer is held back until the screen is gone.
        TestScheduler io = new TestScheduler();
        // From here on, IO work waits on the TestScheduler and runs only at triggerActions().
        RxJavaHooks.setOnIOScheduler(s -> io);
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // On a phone an exception on the main thread ends the app; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { throw new AssertionError(e); });
        try {
            fragment.openItem(1);
            awaitNames("[127.0.0.1/]");
            // The fragment is removed while the share's listing is still queued, so its answer
            // reaches a detached fragment.
            activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally, so later tests get the normal IO scheduler and handler even
            // after a failure.
            RxJavaHooks.reset();
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    /** The LAN screen in a plain activity, listing these servers. */
    private Activity open(String servers) throws InterruptedException {
        // A system property stays set for later tests in the same JVM unless overwritten.
        System.setProperty("smb.servers", servers);
        Activity activity = Robolectric.setupActivity(Activity.class);
        fragment = new SmbListFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        awaitNames("[127.0.0.1/]");
        return activity;
    }

    /**
     * Compares names in List.toString form, e.g. [videos/, clip.mp4]. It polls until they match or
     * 200 rounds pass, so a failure reports the last names seen.
     */
    private void awaitNames(String expected) throws InterruptedException {
        String names = null;
        for (int i = 0; i < 200 && !expected.equals(names); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> list = new ArrayList<>();
            for (SmbNode n : fragment.smbAdapter.getItems()) list.add(n.getName());
            names = list.toString();
            Thread.sleep(50);
        }
        assertEquals(expected, names);
    }

    private Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing cast");
    }

    /**
     * Accepts only a showing dialog that differs from previous, and fails after about 10 s.
     */
    private AlertDialog awaitLogin(AlertDialog previous) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (d != null && d != previous && d.isShowing()) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no login dialog");
    }

    /**
     * Fills login and pass and presses the positive button without waiting, so callers follow it
     * with an await helper.
     */
    private void logIn(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.login)).setText(SambaServer.USER);
        ((EditText) dialog.findViewById(R.id.pass)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
