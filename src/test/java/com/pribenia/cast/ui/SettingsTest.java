/*
 * Robolectric test of the settings screen opened through CastScreen. It changes the keep-files
 * switch, font size, background transparency and 720p speed, then checks the labels and the values
 * in Settings. It applies the changes and checks CastLibManager's caption style and the return to
 * VideoFragment. Finally it reopens settings and restores the defaults.
 */
package com.pribenia.cast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.TextTrackStyle;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.explorer.video.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Calls onStopTrackingTouch after setProgress, as a finished drag would. The listener is taken
     * from the shadow.
     */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void changesReachTheCaptionStyleApplyReturnsToTheVideosAndDefaultRestores() throws Exception {
        CastScreen screen = new CastScreen(R.id.action_settings);

        screen.activity.findViewById(R.id.keepFiles).performClick();
        slide(screen.activity.findViewById(R.id.seekbar_font_size), 7);
        slide(screen.activity.findViewById(R.id.seekbar_background_tranparency), 0);
        slide(screen.activity.findViewById(R.id.Seekbar720), 2);
        assertTrue(Settings.isKeepFiles());
        // Font position 7 shows 24 here and becomes a font scale of 1.8 after Apply; the default
        // shows 16, with a scale of 1.05.
        assertEquals("24", ((TextView) screen.activity.findViewById(R.id.seekbar_value_font_size)).getText().toString());
        assertEquals("Slow", ((TextView) screen.activity.findViewById(R.id.seekbarvalue720)).getText().toString());

        screen.activity.findViewById(R.id.settingsApply).performClick();
        // Runs the fragment switch queued by Apply, so findFragmentById then sees VideoFragment.
        screen.activity.getFragmentManager().executePendingTransactions();
        TextTrackStyle style = CastLibManager.getInstance().textTrackStyle;
        assertEquals(1.8f, style.getFontScale(), 0.001f);
        assertEquals(0xFF010101, style.getBackgroundColor());
        assertTrue(screen.activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof VideoFragment);

        // clickMenuItem returns true only if the menu item was handled.
        assertTrue(shadowOf(screen.activity).clickMenuItem(R.id.action_settings));
        screen.activity.getFragmentManager().executePendingTransactions();
        // Default resets both the stored values and the visible labels.
        screen.activity.findViewById(R.id.settingsDefault).performClick();
        assertFalse(Settings.isKeepFiles());
        assertEquals(1.05f, Settings.getFontScale(), 0.001f);
        assertEquals("Ultra Fast", Settings.get720pTranscodingSpeed());
        assertEquals("16", ((TextView) screen.activity.findViewById(R.id.seekbar_value_font_size)).getText().toString());
    }
}
