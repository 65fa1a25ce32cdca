package com.pribenia.cast.explorer.common.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Queries one MediaStore table in the background. The fragment passes the table as
 * "EXTERNAL_CONTENT_URI" and the search text as "FILTER_STR", matched anywhere in the display name.
 */
public class ExplorerLoader extends AsyncTaskLoader<ExplorerLoader.LoadResult> {

    public static class LoadResult {
        public Cursor cursor;
        public Throwable error;
    }

    private final Uri uri;
    private final String filter;
    private LoadResult result;

    public ExplorerLoader(Context context, Bundle args, Uri defaultUri) {
        super(context);
        Uri given = args != null ? args.getParcelable("EXTERNAL_CONTENT_URI") : null;
        uri = given != null ? given : defaultUri;
        filter = args != null ? args.getString("FILTER_STR") : null;
    }

    @Override
    public LoadResult loadInBackground() {
        LoadResult loaded = new LoadResult();
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(filter)) {
            selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[]{"%" + filter + "%"};
        }
        try {
            loaded.cursor = getContext().getContentResolver().query(uri, null, selection, selectionArgs,
                    MediaStore.MediaColumns.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (loaded.cursor != null) {
                loaded.cursor.getCount();
            }
        } catch (Throwable e) {
            loaded.error = e;
        }
        return loaded;
    }

    /** A result with an error keeps the previous cursor open, since the list goes on showing it. */
    @Override
    public void deliverResult(LoadResult data) {
        if (isReset()) {
            close(data);
            return;
        }
        LoadResult old = result;
        if (data.cursor != null) {
            result = data;
        }
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != result) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(LoadResult data) {
        if (data != result) {
            close(data);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        close(result);
        result = null;
    }

    private static void close(LoadResult data) {
        if (data != null && data.cursor != null && !data.cursor.isClosed()) {
            data.cursor.close();
        }
    }
}
