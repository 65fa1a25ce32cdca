package com.pribenia.cast.utils;

import android.os.Handler;
import android.os.Looper;

/** Probes a video off the main thread, leaving its duration and whether it plays as it is in the cache. */
public class TranscodeHelper {

    public interface TranscodeCallback {
        /** On the main thread; canTranscode is false when the video could not be read. */
        void onResult(boolean canTranscode);
    }

    public static void probe(final CacheVideoItem item, final TranscodeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaUtils.loadMetadata(item);
                final boolean readable = item.getSupported() != null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(readable);
                    }
                });
            }
        }, "probe").start();
    }
}
