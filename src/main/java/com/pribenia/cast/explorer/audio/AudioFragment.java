/*
 * Lists local audio through an AudioLoader and casts a tapped track as a one-item queue. When a
 * connection already exists, a click casts at once. Otherwise the click asks the activity to start
 * TV playback and remembers the item along with the click time. When the base class later reports
 * a connection, the remembered item is cast only if the connection arrived within 6.5 seconds, and
 * the pending state is cleared in either case. Before casting, the file must be a readable file
 * whose extension is in the audio list, or CastUtils handles it as unsupported.
 */
package com.pribenia.cast.explorer.audio;

import android.app.Activity;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.base.CastActivityAbstract;
import com.pribenia.cast.explorer.common.LocalMediaExplorerFragment;
import com.pribenia.cast.explorer.common.MediaFormats;
import com.pribenia.cast.explorer.common.loader.ExplorerLoader;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.FileNameUtils;
import com.pribenia.cast.utils.server.MediaQueueHelper;
import com.pribenia.cast.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class AudioFragment extends LocalMediaExplorerFragment {
    /**
     * Holds the click time in milliseconds, or -1 when nothing is pending. It is always reset
     * together with pendingItem through clearPending.
     */
    long pendingTime = -1L;
    AudioItem pendingItem;
    public static final String TAG = AudioFragment.class.getSimpleName();
    @NonNull
    @Override
    public Loader onCreateLoader(int id, @NonNull Bundle bundle) {
        return createLoader(id, bundle);
    }

    @Override
    public void onLoadFinished(Loader loader, @NonNull Object o) {
        onLoadResult(loader, (ExplorerLoader.LoadResult) o);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the base onCreateView, which runs later, applies backgroundColor
        // only when it is nonzero.
        backgroundColor = Color.WHITE;
        setHasOptionsMenu(true);
        // Must exist before onCreateView, because the base class hands this adapter to the
        // RecyclerView there.
        adapter = new AudioAdapter(getActivity(), null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts a fresh unfiltered load every time the fragment starts. The base onResume may
        // then replay an active search query.
        applyQuery(null);
    }

    @Override
    protected void onCastConnected() {
        if (pendingItem != null) {
            long elapsed = System.currentTimeMillis() - pendingTime;
            // Play the item clicked before connecting only if the connection came soon after
            if (pendingTime > 0 && elapsed < 6500L) {
                castItem(pendingItem);
            }
            clearPending();
        }
    }


    @Override
    public void onLoadResult(Loader<ExplorerLoader.LoadResult> loader,
                                               @NonNull ExplorerLoader.LoadResult result) {
        super.onLoadResult(loader, result);
    }

    @NonNull
    @Override
    protected String getSearchHint() {
        return getString(R.string.search_for_audio);
    }

    @Override
    public void applyQuery(@Nullable String query) {
        // 16384 is the loader id. A null query means the loader gets no filter string.
        restartLoader(16384, AudioLoader.CONTENT_URI, query);
    }

    @NonNull
    public AudioLoader createLoader(int id, @NonNull Bundle args) {
        return new AudioLoader(getActivity(), args);
    }

    public void clearPending() {
        pendingItem = null;
        pendingTime = -1;
    }

    @Override
    protected void onItemClick(@NonNull Cursor cursor, @NonNull View view) {
        AudioItem item = new AudioItem(cursor);

        boolean isTvConnected = ((CastActivityAbstract)getActivity()).isChromecastConnected();
        if (isTvConnected) {
            castItem(item);
        } else {
            Logger.debug("We aren't connected, mediaRouteBtnPerformClick");
            // The item is remembered only when selectTvPlayback returns true. Otherwise the click
            // is simply dropped.
            if (((CastActivityAbstract)getActivity()).selectTvPlayback()) {
                pendingItem = item;
                pendingTime = System.currentTimeMillis();
            }
        }
    }

    private void castItem(AudioItem clicked) {
        Activity activity = getActivity();
        File file = new File(clicked.path);
        if (isSupportedAudio(file)) {
            playItem(clicked);
        } else {
            CastUtils.handleUnsupportedFile(activity, file);
        }
    }

    private void playItem(AudioItem clicked) {
        MediaInfo mediaInfo = CastUtils.buildMediaInfo(new File(clicked.path), clicked);
        MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(mediaInfo)
                    .setAutoplay(true)
                    .setPreloadTime(20.0)
                    .build();
        ArrayList<MediaQueueItem> queue = new ArrayList<>(1);
        queue.add(mediaQueueItem);
        castQueue(queue);
    }

    private void castQueue(ArrayList<MediaQueueItem> queue) {
        MediaQueueItem[] list = FileNameUtils.toArray(queue);
        // Records the first item with MediaQueueHelper before the load. The queue must therefore
        // be non-empty, and playItem always passes exactly one item.
        MediaQueueHelper.setQueueItem(queue.get(0));
        try {
            // Starts playback at index 0. Any exception from the controller is only logged, so the
            // user gets no error here.
            ChromecastApplication.getCastController().loadQueue(list,0);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static boolean isSupportedAudio(File file) {
        // Lower-cases the extension before looking it up in MediaFormats.AUDIO_EXTENSIONS. The
        // method is static so it can be called without a fragment instance.
        return file.isFile() && file.exists() && file.canRead() &&
                MediaFormats.AUDIO_EXTENSIONS.contains(FilenameUtils.getExtension(file.getName()).toLowerCase());
    }


}
