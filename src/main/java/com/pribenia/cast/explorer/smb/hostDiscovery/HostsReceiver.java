package com.pribenia.cast.explorer.smb.hostDiscovery;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

/**
 * The suppression covers the missing CREATOR field.
 */
@SuppressLint("ParcelCreator")
public class HostsReceiver extends ResultReceiver {

    public static String TAG = HostsReceiver.class.getSimpleName();
    /** The intent extra under which DiscoveryService finds the receiver. */
    public static final String EXTRA_RECEIVER = "receiver";

    private ResultListener listener;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // If no listener is set, the result is silently dropped.
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

    /** Results arrive on the handler's thread; a null handler delivers them on the sender's. */
    protected HostsReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

}
