/* Stand-in for Google Play services' common API (PendingResult): a result that arrives later, delivered on the main thread. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    /** Called by the stand-in when the work is done. */
    public void setResult(R r) {
        ResultCallback<? super R> cb;
        synchronized (this) {
            result = r;
            cb = callback;
            notifyAll();
        }
        if (cb != null) deliver(cb, r);
    }

    public void setResultCallback(ResultCallback<? super R> cb) {
        R r;
        synchronized (this) {
            callback = cb;
            r = result;
        }
        if (r != null) deliver(cb, r);
    }

    private void deliver(final ResultCallback<? super R> cb, final R r) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }
}
