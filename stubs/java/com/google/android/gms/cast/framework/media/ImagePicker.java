/* Stand-in for Google Play services' Cast framework (media.ImagePicker): picks the image shown for a media item. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {
    public WebImage onPickImage(MediaMetadata metadata, int type) {
        if (metadata == null || metadata.getImages().isEmpty()) return null;
        return metadata.getImages().get(0);
    }
}
