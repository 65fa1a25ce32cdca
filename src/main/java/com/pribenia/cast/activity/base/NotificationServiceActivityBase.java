/*
 * Gives activities an AppCompatActivity base whose onStart runs the superclass start, then asks
 * whether the App instance is active.
 */
package com.pribenia.cast.activity.base;

import android.support.v7.app.AppCompatActivity;

import com.pribenia.cast.utils.App;

public abstract class NotificationServiceActivityBase extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        if (!App.getInstance().isActive()) {
        }
    }
}
