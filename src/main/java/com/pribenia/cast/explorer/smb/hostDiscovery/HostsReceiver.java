package com.pribenia.cast.explorer.smb.hostDiscovery;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.os.ResultReceiver;

/**
 * The suppression covers the missing CREATOR field.
 */
@SuppressLint("ParcelCreator")
public class HostsReceiver extends ResultReceiver {

    public static String TAG = HostsReceiver.class.getSimpleName();

    private ResultListener listener;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // If no listener is set, the result is silently dropped.
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

    protected HostsReceiver() {
        // The cast selects the Parcel-taking superclass constructor.
        super((Parcel) null);
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

}
