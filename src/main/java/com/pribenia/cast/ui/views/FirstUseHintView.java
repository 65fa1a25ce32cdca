package com.pribenia.cast.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pribenia.cast.R;

public class FirstUseHintView extends FrameLayout {

    @OnClick(R.id.button_first_usage_got_it)
    void onClick(){
        // GONE rather than INVISIBLE, so the hint stops taking layout space.
        setVisibility(GONE);
    }

    public FirstUseHintView(Context context) {
        this(context, null);
    }

    public FirstUseHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirstUseHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Content must be inflated into this view before binding, or the button id cannot be
        // found.
        inflate(context, R.layout.first_use_hint_view_layout, this);
        ButterKnife.bind(this);
    }
}
