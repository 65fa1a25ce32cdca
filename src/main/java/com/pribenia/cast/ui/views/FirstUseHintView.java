/*
 * A first-use hint that inflates its layout into itself, binds its button and stays hidden once
 * tapped. The private preference "show_first_use_hint" defaults to true; a tap sets it to false
 * and hides the view at once.
 */
package com.pribenia.cast.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pribenia.cast.R;

public class FirstUseHintView extends FrameLayout {

    @OnClick(R.id.button_first_usage_got_it)
    void onClick(){
        setVisibility(GONE);
        // apply() writes in the background, so the view hides without waiting for the write.
        prefs().edit().putBoolean("show_first_use_hint", false).apply();
    }

    /** Where "Got it" is remembered, so the hint shows until it is tapped once. */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("megacast_prefs", Context.MODE_PRIVATE);
    }

    public FirstUseHintView(Context context) {
        this(context, null);
    }

    public FirstUseHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirstUseHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation must come before binding, since ButterKnife looks for the button among this
        // view's children.
        inflate(context, R.layout.first_use_hint_view_layout, this);
        ButterKnife.bind(this);
        // Read only at construction; a missing key counts as "show".
        if (!prefs().getBoolean("show_first_use_hint", true)) {
            setVisibility(GONE);
        }
    }
}
