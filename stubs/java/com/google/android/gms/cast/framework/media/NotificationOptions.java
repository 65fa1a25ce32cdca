/* Stand-in for Google Play services' Cast framework (media.NotificationOptions). */
package com.google.android.gms.cast.framework.media;

/**
 * build returns the builder's own instance, unlike the library's new object.
 */
public class NotificationOptions {
    private String targetActivityClassName;

    public String getTargetActivityClassName() { return targetActivityClassName; }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public Builder setTargetActivityClassName(String name) { options.targetActivityClassName = name; return this; }
        public NotificationOptions build() { return options; }
    }
}
