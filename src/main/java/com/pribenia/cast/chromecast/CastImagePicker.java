package com.pribenia.cast.chromecast;

import com.google.android.gms.cast.framework.media.ImagePicker;

/**
 * The Cast framework's image choice for the notification and the expanded controls: the media's
 * first image (the ImagePicker default).
 */
public class CastImagePicker extends ImagePicker {
}
