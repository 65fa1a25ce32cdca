/*
 * Checks that the first-use hint in MainActivity, once dismissed with its got-it button, stays
 * hidden in a newly built MainActivity.
 */
package com.pribenia.cast.ui.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstUseHintViewTest {

    private static View gotIt() {
        // visible() attaches the window, which isShown() needs to return true.
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get().findViewById(R.id.button_first_usage_got_it);
    }

    @Test
    public void gotItHidesTheHintForGood() {
        View gotIt = gotIt();
        assertTrue(gotIt.isShown());
        gotIt.performClick();
        assertFalse(gotIt.isShown());
        // A second, separate activity hides it too, so the dismissal outlives the first activity.
        assertFalse(gotIt().isShown());
    }
}
