/*
 * Base for explorer fragments that list local media through a Loader whose
 * ExplorerLoader.LoadResult feeds an ExplorerCursorAdapter. Subclasses turn a query into
 * restartLoader calls. The options-menu search view forwards every text change to applyQuery, and
 * onResume replays any non-empty query. A loader result swaps the adapter's cursor and ends the
 * progress state. A tap maps the view's adapter position onto the cursor and passes it to
 * onItemClick. While started, the fragment listens on the default EventBus and calls
 * onCastConnected for each Connected event.
 */
package com.pribenia.cast.explorer.common;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.events.EventChromeCastConnection;
import com.pribenia.cast.explorer.common.adapter.ExplorerCursorAdapter;
import com.pribenia.cast.explorer.common.loader.ExplorerLoader;
import com.pribenia.cast.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LocalMediaExplorerFragment
        extends ExplorerFragmentAbstract
        implements LoaderManager.LoaderCallbacks, View.OnClickListener {


    private SearchView searchView;
    protected boolean scrollbarHidden;

    /**
     * Holds the attached context, which is cast to MainActivity to toggle the search collapse
     * state.
     */
    private Context context;

    @Override
    public void onLoadFinished(Loader loader, @NonNull Object o) {
        onLoadResult(loader, (ExplorerLoader.LoadResult) o);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Local lists hide the path bar, since getPathText returns null here.
        pathContainer.setVisibility(View.GONE);
        pathText.setVisibility(View.GONE);

        // Resets the activity's search state to collapsed whenever the view is rebuilt.
        if (context != null) {
            ((MainActivity) context).setSearchCollapsed(true);
        }

        // A subclass sets scrollbarHidden before its view is created to take effect here.
        if (scrollbarHidden)
            recyclerView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu can be built while the fragment is detached. Returning early avoids
        // getSearchHint, which in AudioFragment calls getString.
        if (!isAdded())
            return;

        MenuItem item = menu.findItem(R.id.action_search);
        // Does nothing when the activity's menu has no search action.
        if (item == null) return;

        item.setVisible(true);

        searchView = (SearchView) item.getActionView();
        searchView.setIconified(true);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getSearchHint());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView run its default submit handling. Filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke restarts the loader with the new text, including an empty string
                // when the field is cleared.
                applyQuery(newText);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context != null) {
                    ((MainActivity) context).setSearchCollapsed(false);
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (context != null) {
                    ((MainActivity) context).setSearchCollapsed(true);
                }
                // Returning false keeps SearchView's default close behaviour of clearing the query
                // and iconifying.
                return false;
            }
        });
    }

    public void onLoadResult(Loader<ExplorerLoader.LoadResult> loader,
                                               @NonNull ExplorerLoader.LoadResult result) {
        // An error takes priority over a cursor. In that case the adapter keeps its old cursor and
        // the error only goes to the log, but progress still ends either way.
        if (result.error != null) {
            Logger.error(result.error);
        } else if (result.cursor != null) {
            ((ExplorerCursorAdapter) adapter).swapCursor(result.cursor);
        }

        setProgressing(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Remove the existing cursor
        ((ExplorerCursorAdapter)adapter).swapCursor(null);
    }

    @Override
    public synchronized void onClick(@Nullable View view)
    {
        // Ignores clicks that arrive after detach or while the activity is finishing.
        if (view == null || !isAdded() || getActivity().isFinishing())
            return;

        Cursor cursor = cursorFor(view);
        if (cursor != null) {
            onItemClick(cursor, view);
        }
    }

    @Nullable
    private Cursor cursorFor(@Nullable View view) {
        // Returns NO_POSITION (-1) for a view that is not a child of the RecyclerView.
        // moveToPosition(-1) then returns false, so the method returns null and no click is
        // handled.
        int viewPos = recyclerView.getChildAdapterPosition(view);
        Cursor cursor = ((ExplorerCursorAdapter) adapter).getCursor();
        if (cursor != null && cursor.moveToPosition(viewPos)) {
            return cursor;
        }

        return null;
    }



    /**
     * Restarts the loader with the given content URI and filter.
     */
    protected void restartLoader(int loaderId,
                                 @NonNull Uri externalContentUri,
                                 @Nullable String filter) {
        // The LoaderManager needs an attached fragment, so a query made before attach is dropped.
        if (!isAdded()) {
            return;
        }

        Bundle bundle = new Bundle();
        // These keys travel as the args bundle that onCreateLoader receives, which AudioFragment
        // passes to AudioLoader.
        bundle.putString("FILTER_STR", filter);
        bundle.putParcelable("EXTERNAL_CONTENT_URI", externalContentUri);
        // Replaces any loader with the same id, so during rapid typing only the latest query's
        // result is delivered.
        getLoaderManager().restartLoader(loaderId, bundle, this);
    }

    @Nullable
    protected abstract String getSearchHint();

    public abstract void applyQuery(@Nullable String query);

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    protected boolean hasItemsMode() {
        // With false, setProgressing asks for getSingleItemHint, which is null here. No
        // empty-state text appears unless a subclass overrides one of these hooks.
        return false;
    }

    @Override
    @Nullable
    protected String getPathText() {
        return null;
    }

    @Override
    @Nullable
    protected String getEmptyText() {
        return null;
    }

    @Override
    @Nullable
    protected String getSingleItemHint() {
        return null;
    }

    @Override
    protected void onRefresh() {}

    protected abstract void onCastConnected();

    protected abstract void onItemClick(@NonNull Cursor cursor, @NonNull View view);



    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a Connected event posted while the
        // fragment is stopped never reaches onCastConnected.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchView != null) {
            CharSequence query = searchView.getQuery();
            // Reapplies a search typed before the fragment was paused, since onStart has just
            // reloaded without a filter.
            if (query.length() > 0) {
                applyQuery(query.toString());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventChromeCastConnection event) {
        if (event.getEventType() == EventChromeCastConnection.EventType.Connected) {
            onCastConnected();
        }
    }

}
