/* Stand-in for Google Play services' Cast API (com.google.android.gms.cast.MediaInfo): what is cast. */
package com.google.android.gms.cast;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo implements Parcelable {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private List<MediaTrack> mediaTracks;
    private long streamDuration = -1;
    private JSONObject customData;
    private TextTrackStyle textTrackStyle;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() { return contentId; }
    public int getStreamType() { return streamType; }
    public String getContentType() { return contentType; }
    public MediaMetadata getMetadata() { return metadata; }
    public List<MediaTrack> getMediaTracks() { return mediaTracks; }
    public long getStreamDuration() { return streamDuration; }
    public JSONObject getCustomData() { return customData; }
    public TextTrackStyle getTextTrackStyle() { return textTrackStyle; }
    public void setTextTrackStyle(TextTrackStyle style) { textTrackStyle = style; }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes the fields in order; metadata keeps its title, subtitle and images, tracks their own fields. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // textTrackStyle is never written, so a parcelled copy has none, and metadata keys other
        // than title and subtitle are lost; Play services' MediaInfo parcels both in full.
        out.writeString(contentId);
        out.writeInt(streamType);
        out.writeString(contentType);
        out.writeLong(streamDuration);
        out.writeString(customData != null ? customData.toString() : null);
        out.writeInt(metadata != null ? metadata.getMediaType() : -1);
        if (metadata != null) {
            out.writeString(metadata.getString(MediaMetadata.KEY_TITLE));
            out.writeString(metadata.getString(MediaMetadata.KEY_SUBTITLE));
            out.writeInt(metadata.getImages().size());
            for (WebImage image : metadata.getImages()) out.writeString(String.valueOf(image.getUrl()));
        }
        out.writeInt(mediaTracks != null ? mediaTracks.size() : -1);
        if (mediaTracks != null) {
            for (MediaTrack t : mediaTracks) {
                out.writeLong(t.getId());
                out.writeInt(t.getType());
                out.writeInt(t.getSubtype());
                out.writeString(t.getName());
                out.writeString(t.getContentId());
                out.writeString(t.getLanguage());
                out.writeString(t.getContentType());
            }
        }
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            Builder b = new Builder(in.readString()).setStreamType(in.readInt()).setContentType(in.readString())
                    .setStreamDuration(in.readLong());
            String custom = in.readString();
            try {
                b.setCustomData(custom != null ? new JSONObject(custom) : null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            int mediaType = in.readInt();
            if (mediaType >= 0) {
                MediaMetadata m = new MediaMetadata(mediaType);
                String title = in.readString();
                String subtitle = in.readString();
                if (title != null) m.putString(MediaMetadata.KEY_TITLE, title);
                if (subtitle != null) m.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
                for (int n = in.readInt(); n > 0; n--) m.addImage(new WebImage(Uri.parse(in.readString())));
                b.setMetadata(m);
            }
            int tracks = in.readInt();
            if (tracks >= 0) {
                List<MediaTrack> list = new ArrayList<>();
                for (int i = 0; i < tracks; i++) {
                    list.add(new MediaTrack.Builder(in.readLong(), in.readInt()).setSubtype(in.readInt()).setName(in.readString())
                            .setContentId(in.readString()).setLanguage(in.readString()).setContentType(in.readString()).build());
                }
                b.setMediaTracks(list);
            }
            return b.build();
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            if (contentId == null || contentId.isEmpty()) throw new IllegalArgumentException("contentId cannot be empty");
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }
        public Builder setStreamType(int streamType) { info.streamType = streamType; return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public Builder setMediaTracks(List<MediaTrack> tracks) { info.mediaTracks = tracks; return this; }
        public Builder setStreamDuration(long duration) { info.streamDuration = duration; return this; }
        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }
        public MediaInfo build() { return info; }
    }
}
