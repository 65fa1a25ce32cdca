// Stand-in for the Nexage VAST player (org.nexage.sourcekit.vast.VASTPlayer): reads the media file and click-through
// of the first linear creative of a VAST document and plays it through the ExternalVastPlayback it is
// handed, or on this device in a VideoView (in the given container, else in a full-screen dialog).
package org.nexage.sourcekit.vast;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.fenveto.ExternalVastPlayback;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class VASTPlayer {
    private final Context context;
    private final VASTPlayerListener listener;
    private final ViewGroup container;
    private final String[] networkInfo;
    private ExternalVastPlayback externalPlayback;
    private String mediaUrl;
    private String clickUrl;

    public VASTPlayer(Context context, VASTPlayerListener listener, ExternalVastPlayback externalPlayback,
                      ViewGroup container, String[] networkInfo) {
        this.context = context;
        this.listener = listener;
        this.externalPlayback = externalPlayback;
        this.container = container;
        this.networkInfo = networkInfo;
    }

    public void setExternalVastPlayback(ExternalVastPlayback externalPlayback) {
        this.externalPlayback = externalPlayback;
    }

    /** Parses the VAST XML; vastReady when it names a media file to play, else vastError. */
    public void loadVideoWithData(String xml) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.w("VAST", networkInfo[0] + ": no VAST document: " + e.getMessage());
            listener.vastError(xml.trim().isEmpty() ? 5 : 3);
            return;
        }
        // Only the first Linear creative of this one document is read: unlike the real player,
        // Wrapper redirects are not followed, media files are not picked by what the device can
        // play, and no impression or tracking URLs are ever fired.
        NodeList linears = doc.getElementsByTagName("Linear");
        if (linears.getLength() > 0) {
            Element linear = (Element) linears.item(0);
            mediaUrl = firstText(linear, "MediaFile");
            clickUrl = firstText(linear, "ClickThrough");
        }
        if (mediaUrl == null) {
            listener.vastError(5);
        } else {
            listener.vastReady();
        }
    }

    private static String firstText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        String text = nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        return text.isEmpty() ? null : text;
    }

    public void play() {
        if (externalPlayback != null) {
            externalPlayback.playVast(mediaUrl, clickUrl, new ExternalVastPlayback.Listener() {
                @Override
                public void onVastComplete() {
                    listener.vastComplete();
                    listener.vastDismiss();
                }

                @Override
                public void onVastClick() {
                    listener.vastClick();
                }

                @Override
                public void onVastError(String message) {
                    Log.w("VAST", networkInfo[0] + ": " + message);
                    listener.vastError(7);
                }
            });
            return;
        }
        // Without an external playback this plays in a plain VideoView, in the container or a
        // full-screen dialog, where the real player opens its own full-screen activity.
        final VideoView video = new VideoView(context);
        final Dialog dialog = container == null ? new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : null;
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                close(video, dialog);
                listener.vastComplete();
                listener.vastDismiss();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                close(video, dialog);
                listener.vastError(7);
                return true;
            }
        });
        if (dialog != null) {
            dialog.setContentView(video);
            dialog.show();
        } else {
            container.addView(video);
        }
        video.setVideoURI(Uri.parse(mediaUrl));
        video.start();
    }

    private void close(VideoView video, Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        } else {
            container.removeView(video);
        }
    }
}
