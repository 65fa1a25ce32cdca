package com.pribenia.cast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.utils.ChromecastApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * Target of the transcoding notification: "DO" = "kill" stops NotificationService's transcoding,
 * "NOTIFY_ACTION" = "KIL_SERVICE" stops TranscodingService's, "NotificationMessage" = "open_ffmpeg"
 * returns to FfmpegActivity, or to the main screen once FfmpegActivity has finished. It shows nothing itself.
 */
public class HelperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if ("kill".equals(intent.getStringExtra("DO"))) {
            ChromecastApplication.getInstance().killTranscoding();
        }
        if ("KIL_SERVICE".equals(intent.getStringExtra("NOTIFY_ACTION"))) {
            EventBus.getDefault().post(new EventBusMsg(EventBusMsg.What.KILL_TRANSCODING_SERVICE));
        }
        if ("open_ffmpeg".equals(intent.getStringExtra("NotificationMessage"))) {
            // FfmpegActivity finishes once it has cast: without it, the main screen opens.
            Context last = ChromecastApplication.getInstance().context;
            boolean open = last instanceof FfmpegActivity && !((FfmpegActivity) last).isFinishing();
            Intent ffmpegIntent = new Intent(this, open ? FfmpegActivity.class : MainActivity.class);
            ffmpegIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(ffmpegIntent);
        }
        finish();
    }
}
