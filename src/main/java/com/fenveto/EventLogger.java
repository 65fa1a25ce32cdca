package com.fenveto;

import android.content.Context;

/** Records an ad event (code 200 request, 201 start, 202 complete, 203 unavailable, 204 available, ...). */
public class EventLogger {
    public void sendEvent(int code, String adType, String configId, String network, Context context) {
        DebugLog.dd("AdsManager", "Event " + code + " type=" + adType + " config=" + configId + " network=" + network);
    }
}
