/* Stand-in for Google Play services' Cast API (com.google.android.gms.cast.MediaQueueItem): one entry of the receiver's queue. */
package com.google.android.gms.cast;

public class MediaQueueItem {
    public static final int INVALID_ITEM_ID = 0;

    private final MediaInfo media;
    int itemId = INVALID_ITEM_ID;
    private boolean autoplay = true;
    private double preloadTime;

    MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() { return media; }
    public int getItemId() { return itemId; }
    public boolean getAutoplay() { return autoplay; }
    public double getPreloadTime() { return preloadTime; }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            if (media == null) throw new IllegalArgumentException("media cannot be null");
            item = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) { item.autoplay = autoplay; return this; }
        /**
         * Any value is kept here; the library rejects NaN or negative seconds with
         * IllegalArgumentException.
         */
        public Builder setPreloadTime(double seconds) { item.preloadTime = seconds; return this; }
        public MediaQueueItem build() { return item; }
    }
}
