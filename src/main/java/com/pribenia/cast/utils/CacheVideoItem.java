/*
 * A video entry built either from a MediaStore row or from a file path and name, and passed
 * between components as a Parcelable. Both public constructors ask CacheHelper whether the path is
 * supported and read durations from, or write them to, its cache. Metadata is built lazily from
 * the name and resolveSource, which prefers a MediaUtils source for MediaStore items and falls
 * back to the path only for items known to be supported. The selection flag lives only in memory
 * and is not parcelled.
 */
package com.pribenia.cast.utils;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.pribenia.cast.explorer.common.CacheHelper;
import com.pribenia.cast.utils.subtitle.providers.MovieMetaProvider.MetaData;

public class CacheVideoItem implements Parcelable {

    static String TAG = CacheVideoItem.class.getSimpleName();

    private boolean selected = false;

    /**
     * Null means not yet known; setSupported never stores null.
     */
    private Boolean supported;
    /**
     * Set only for MediaStore items; null for items built from a path.
     */
    private Long videoId = null;
    private MetaData metaData;
    private MediaInfo mediaInfo;

    private String path;
    private String videoName;
    private long duration;

    private String subtitlePath;

    public static final Creator<CacheVideoItem> CREATOR = new Creator<CacheVideoItem>() {

        @Override
        public CacheVideoItem createFromParcel(Parcel source) {
            return new CacheVideoItem(source);
        }

        @Override
        public CacheVideoItem[] newArray(int size) {
            return new CacheVideoItem[size];
        }
    };

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on one; an empty
     * cursor leaves every field at its default.
     */
    public CacheVideoItem(Cursor cursor) {
        try {
            if (cursor.getCount() > 0) {
                videoId = cursor.getLong(cursor.getColumnIndex(Video.Media._ID));
                path = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
                videoName = cursor.getString(cursor.getColumnIndex(Video.Media.DISPLAY_NAME));
                duration = cursor.getLong(cursor.getColumnIndex(Video.Media.DURATION));
                // A zero MediaStore duration is replaced by the cached value, or stays 0 if
                // nothing is cached; a non-zero duration is written to the cache instead.
                if (duration == 0) {
                    Long duration = CacheHelper.getDuration(path);
                    this.duration = duration != null ? duration : 0;
                } else {
                    CacheHelper.saveDuration(this, duration);
                }
                this.supported = CacheHelper.isSupported(path);
            }
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field. selected is not parcelled, so it comes back false.
     */
    protected CacheVideoItem(Parcel in) {
        videoId = (Long) in.readValue(Long.class.getClassLoader());
        metaData = in.readParcelable(MetaData.class.getClassLoader());
        mediaInfo = in.readParcelable(MediaInfo.class.getClassLoader());
        supported = (Boolean) in.readValue(Boolean.class.getClassLoader());
        videoName = in.readString();
        duration = in.readLong();
        path = in.readString();
        subtitlePath = in.readString();
    }

    public CacheVideoItem(String path, String videoName) {
        videoId = null;
        this.path = path;
        // A null or empty name falls back to the file name taken from the path.
        this.videoName = (!TextUtils.isEmpty(videoName)) ? videoName : FileNameUtils.getName(this.path);
        this.supported = CacheHelper.isSupported(this.path);
        Long duration = CacheHelper.getDuration(this.path);
        this.duration = (duration != null) ? duration : 0;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * Null is ignored and the current value kept; a real value is cached through CacheHelper
     * before being stored.
     */
    public void setSupported(Boolean supported){
        if(supported != null) {
            CacheHelper.saveSupported(this, supported);
            this.supported = supported;
        }
    }

    public Boolean getSupported(){
        return supported;
    }

    /**
     * Example: a MediaStore item with no MediaUtils source and a null or false supported flag gets
     * "" rather than its path, while a supported item built from a path gets its path.
     */
    String resolveSource(){
        String source = null;
        if(videoId != null){
            source = MediaUtils.getSourcePath(videoId);
        }
        if(source == null){
            if(getSupported() != null && getSupported()) source = path;
        }
        return source == null ? "" : source;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getFileName() {
        // Example: "/sdcard/Movies/clip.mp4" gives "clip.mp4"; a null path or one with no slash
        // gives "".
        int lastIndexSlash = (path != null) ? path.lastIndexOf("/") : -1;
        return (lastIndexSlash > 0) ? path.substring(lastIndexSlash + 1) : "";
    }

    /**
     * Built once and cached, so later changes to supported or videoName reach it only if
     * setMetaData replaces it.
     */
    public MetaData getMetaData() {
        if (metaData == null) {
            metaData = new MetaData();
            metaData.name = videoName;
            metaData.source = resolveSource();
        }
        return metaData;
    }

    public void setMetaData(MetaData data) {
        metaData = data;
    }

    @Override
    public String toString() {
        return "CacheVideoItem{" +
                "supported=" + supported +
                ", videoId=" + videoId +
                ", path='" + path + '\'' +
                ", videoName='" + videoName + '\'' +
                ", duration=" + duration +
                '}';
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        // Returns the text after the last dot in lower case: "/a/Clip.MKV" gives "mkv", and a null
        // path or one with no dot gives "".
        return org.apache.commons.lang3.StringUtils.defaultString(org.apache.commons.lang3.StringUtils.substringAfterLast(path, ".")).toLowerCase();
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Cached through CacheHelper before the field changes, as setSupported does.
     */
    public void setDuration(long duration) {
        CacheHelper.saveDuration(this, duration);
        this.duration = duration;
    }

    /**
     * Returns a location, not videoName: the metadata source when it is non-empty, otherwise the
     * path.
     */
    public String getTitle() {
        return (getMetaData() != null &&
                !TextUtils.isEmpty(getMetaData().source)) ? getMetaData().source : getPath();
    }

    public Long getVideoId() {
        return videoId;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }

    public void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor. writeValue carries the Long and
        // Boolean so that null survives the round trip.
        dest.writeValue(videoId);
        dest.writeParcelable(metaData, flags);
        dest.writeParcelable(mediaInfo, flags);
        dest.writeValue(supported);
        dest.writeString(videoName);
        dest.writeLong(duration);
        dest.writeString(path);
        dest.writeString(subtitlePath);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
