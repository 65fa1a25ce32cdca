/*
 * Holds one promoted ad as immutable values and lets it cross Android component boundaries as a
 * Parcelable. writeToParcel writes the seven fields in a fixed order, and the Parcel constructor
 * reads them back in that same order through the main constructor.
 */
package com.evbemex.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

/** One promoted app of the app wall: what the cards show and the page its click opens. */
public class Ad implements Parcelable {
    private final String id;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String url;
    private final String installs;
    private final double rating;

    public Ad(String id, String title, String description, String imageUrl, String url, String installs, double rating) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.url = url;
        this.installs = installs;
        this.rating = rating;
    }

    /**
     * Java evaluates arguments left to right, so the six readString calls fill id, title,
     * description, imageUrl, url and installs in that order, then readDouble fills rating; this
     * must mirror writeToParcel exactly.
     */
    protected Ad(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble());
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getInstalls() {
        return installs;
    }

    public double getRating() {
        return rating;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format read by the Parcel constructor. A new field must go at the
        // same position in both places, or every later field is read shifted.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(url);
        dest.writeString(installs);
        dest.writeDouble(rating);
    }

    /**
     * Android's unmarshalling looks up this public static field named CREATOR to rebuild an Ad
     * from a Parcel.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            // Used when an array of ads is unparceled; the slots start as null.
            return new Ad[size];
        }
    };
}
