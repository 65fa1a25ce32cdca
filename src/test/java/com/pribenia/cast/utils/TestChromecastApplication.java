package com.pribenia.cast.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * The application as Robolectric runs it (it picks this class by its name): binding the
 * transcoding service creates and connects the real service, as the device does.
 */
public class TestChromecastApplication extends ChromecastApplication {
    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().get();
                connection.onServiceConnected(new ComponentName(TestChromecastApplication.this, NotificationService.class), service.onBind(intent));
            }
        });
        return true;
    }
}
