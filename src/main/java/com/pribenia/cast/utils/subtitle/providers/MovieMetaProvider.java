/*
 * Lets a video's name and source travel as a Parcel: the two strings are written and read back in
 * the same order.
 */
package com.pribenia.cast.utils.subtitle.providers;

import android.os.Parcel;
import android.os.Parcelable;

/** Holds the display name and source of a video item. */
public class MovieMetaProvider {

    public static class MetaData implements Parcelable {
        public String name;
        public String source;

        public MetaData() {
        }

        /**
         * Reads in the order writeToParcel writes, name then source; changing one order without
         * the other swaps the fields.
         */
        protected MetaData(Parcel in) {
            name = in.readString();
            source = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(source);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android uses this to rebuild objects from a parcel.
         */
        public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {
            @Override
            public MetaData createFromParcel(Parcel in) {
                return new MetaData(in);
            }

            @Override
            public MetaData[] newArray(int size) {
                return new MetaData[size];
            }
        };
    }
}
