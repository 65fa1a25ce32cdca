/*
 * Asks MetaSearchManager for metadata by the item's video name, then builds a movie MediaInfo from
 * whatever came back and hands it to the listener on the main thread. buildMediaInfo is static, so
 * a caller can build the media without a search. Each metadata field is used only when present,
 * and the stream URL is either the network path itself or a local video server address.
 */
package com.pribenia.cast.ui.dialog.metadata;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.trakt.meta.MetaProvider;
import com.pribenia.cast.utils.subtitles.search.MetaSearchManager;

import java.io.File;

/** Looks up a video's movie metadata (title, overview, poster) and builds the media to cast with it. */
public class MovieMetadataDialog {
    private final CacheVideoItem item;
    private final MovieMetadataListener listener;

    public MovieMetadataDialog(CacheVideoItem item, MovieMetadataListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /** Without metadata found, the media carries the video's own name. */
    public void load() {
        // The callback's exception is not used, so a failed search reaches the listener the same
        // way, with metaData possibly null.
        MetaSearchManager.getInstance().searchMetaData(item.getVideoName(), new MetaProvider.MetaCallback() {
            @Override
            public void onMetaLoaded(final MetaProvider.MetaData metaData, Exception e) {
                // The search may answer on another thread, so the result is posted to the main
                // looper before the listener sees it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMovieMetadataLoaded(buildMediaInfo(item, metaData));
                    }
                });
            }
        });
    }

    public static MediaInfo buildMediaInfo(CacheVideoItem item, MetaProvider.MetaData metaData) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, metaData != null && metaData.title != null ? metaData.title : item.getVideoName());
        if (metaData != null && metaData.overview != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, metaData.overview);
        }
        if (metaData != null && metaData.images != null && metaData.images.poster != null) {
            metadata.addImage(new WebImage(Uri.parse(metaData.images.poster)));
        }
        String path = item.getPath();
        // A network path is cast as it is. A local path is handed to the video server, which is
        // pointed at this file.
        String url = com.pribenia.cast.explorer.common.ExplorerFiles.isNetworkPath(path) ? path : CastUtils.serveVideo(new File(path));
        return new MediaInfo.Builder(url)
                .setContentType(CastUtils.mimeType(path))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(item.getDuration())
                .setMetadata(metadata)
                .build();
    }
}
