package com.pribenia.cast.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pribenia.cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstUseHintViewTest {

    @Test
    public void gotItHidesTheHint() {
        FirstUseHintView hint = new FirstUseHintView(RuntimeEnvironment.getApplication());
        hint.findViewById(R.id.button_first_usage_got_it).performClick();
        assertEquals(View.GONE, hint.getVisibility());
    }
}
