/* Stand-in for Google Play services' Cast framework (media.CastMediaOptions). */
package com.google.android.gms.cast.framework.media;

/**
 * build returns the builder's own instance, so later setters still change it; the library makes a
 * new object.
 */
public class CastMediaOptions {
    private NotificationOptions notificationOptions;
    private ImagePicker imagePicker;
    private String expandedControllerActivityClassName;

    public NotificationOptions getNotificationOptions() { return notificationOptions; }
    public ImagePicker getImagePicker() { return imagePicker; }
    public String getExpandedControllerActivityClassName() { return expandedControllerActivityClassName; }

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions o) { options.notificationOptions = o; return this; }
        public Builder setImagePicker(ImagePicker p) { options.imagePicker = p; return this; }
        public Builder setExpandedControllerActivityClassName(String name) { options.expandedControllerActivityClassName = name; return this; }
        public CastMediaOptions build() { return options; }
    }
}
