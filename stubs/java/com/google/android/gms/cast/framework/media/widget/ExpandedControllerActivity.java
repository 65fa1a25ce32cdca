/* Stand-in for Google Play services' Cast framework (media.widget.ExpandedControllerActivity): full-screen controls for the session's media. */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.R;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

/**
 * Unlike the library's activity, it shows no artwork and sets up no buttons from style attributes.
 */
public class ExpandedControllerActivity extends AppCompatActivity {
    private static final int[] BUTTONS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3};
    private UIMediaController uiMediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cast_expanded_controller_activity);
        uiMediaController = new UIMediaController(this);
        uiMediaController.bindTextViewToMetadataOfCurrentItem((TextView) findViewById(R.id.title_view), MediaMetadata.KEY_TITLE);
        uiMediaController.bindViewToPlayPauseToggle(findViewById(R.id.button_play_pause_toggle));
        uiMediaController.bindSeekBar(getSeekBar(), (TextView) findViewById(R.id.start_text), (TextView) findViewById(R.id.end_text));
        final TextView status = getStatusTextView();
        uiMediaController.bindViewToUIController(status, new UIController() {
            @Override
            public void onSessionConnected(CastSession castSession) {
                super.onSessionConnected(castSession);
                status.setText(getString(R.string.ccl_casting_to_device, castSession.getCastDevice().getFriendlyName()));
            }

            @Override
            public void onSessionEnded() {
                super.onSessionEnded();
                status.setText("");
            }
        });
        CastContext.getSharedInstance(this);
    }

    @Override
    protected void onDestroy() {
        uiMediaController.dispose();
        super.onDestroy();
    }

    public UIMediaController getUIMediaController() {
        return uiMediaController;
    }

    /** Slots 0 to 3 hold the app's own buttons. */
    public final ImageView getButtonImageViewAt(int slot) {
        return (ImageView) findViewById(BUTTONS[slot]);
    }

    public SeekBar getSeekBar() {
        return (SeekBar) findViewById(R.id.seek_bar);
    }

    public TextView getStatusTextView() {
        return (TextView) findViewById(R.id.status_text);
    }
}
