// Stand-in for the Dropbox Chooser (com.dropbox.chooser.android.DbxChooser): no Dropbox sign-in; launch
// returns to the activity's onActivityResult the link and name that the settings (Java system properties)
// dropbox.chooser.link and dropbox.chooser.name give (default: a video served on this machine by the
// app's VideoHttpServer on :1235).
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DbxChooser {
    public enum ResultType {
        DIRECT_LINK
    }

    public DbxChooser(String appKey) {
    }

    public DbxChooser forResultType(ResultType type) {
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ChooserActivity.class), requestCode);
    }

    /** The chosen file, read from the result Intent. */
    public static class Result {
        private final Intent intent;

        public Result(Intent intent) {
            this.intent = intent;
        }

        public Uri getLink() {
            return intent.getData();
        }

        public String getName() {
            return intent.getStringExtra("name");
        }
    }

    /** Answers at once with the link and name of the setting. Declared in the app's manifest. */
    public static class ChooserActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent()
                    .setData(Uri.parse(System.getProperty("dropbox.chooser.link", "http://127.0.0.1:1235/dropbox.mp4")))
                    .putExtra("name", System.getProperty("dropbox.chooser.name", "dropbox.mp4")));
            finish();
        }
    }
}
