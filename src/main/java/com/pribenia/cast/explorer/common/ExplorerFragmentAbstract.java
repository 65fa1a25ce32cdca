/*
 * Base fragment that inflates a shared explorer layout: a path bar, a progress spinner, an
 * empty-state text and a one-column vertical RecyclerView fed by the subclass's adapter.
 * Subclasses must set adapter, and optionally backgroundColor, before onCreateView runs. They
 * supply the path text, empty text, single-item hint and mode through abstract hooks.
 * setProgressing switches between the spinner and the empty-state message, choosing the message
 * from hasItemsMode and the adapter's item count. The instance is retained across activity
 * recreation, so fields such as the adapter survive while the views are rebuilt.
 */
package com.pribenia.cast.explorer.common;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribenia.cast.R;
import com.pribenia.cast.ui.BackHandler;
import com.pribenia.cast.utils.Logger;

public abstract class ExplorerFragmentAbstract
        extends Fragment
        implements BackHandler {

    ProgressBar progressBar;

    TextView emptyText;

    protected TextView pathText;
    protected View pathContainer;
    HorizontalScrollView pathScroll;
    protected View slideShowButton;

    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected StaggeredGridLayoutManager layoutManager;

    protected int backgroundColor;

    /**
     * Holds the last value passed to setProgressing.
     */
    boolean progressing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object alive across activity recreation, so fields set in onCreate
        // survive while onCreateView inflates new views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_explorer_net, container, false);

        // A value of 0 means no colour was chosen, so the layout's own background stays.
        if (backgroundColor != 0)
            rootView.setBackgroundColor(backgroundColor);

        pathContainer = rootView.findViewById(R.id.path_container);
        slideShowButton = rootView.findViewById(R.id.slide_show_btn);

        progressBar = rootView.findViewById(R.id.progress_bar);
        pathText = rootView.findViewById(R.id.lan_path);
        pathText.setText(getPathText());
        pathText.setMovementMethod(new ScrollingMovementMethod());

        emptyText = rootView.findViewById(R.id.empty_text);
        pathScroll = rootView.findViewById(R.id.path_scroll_container);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // One span in the vertical direction makes this behave as a plain list.
        layoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);

        // The spinner shows from the start, and onViewCreated turns it off straight away, which
        // recomputes the empty-state message.
        setProgressing(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setProgressing(false);
        super.onViewCreated(view, savedInstanceState);
    }

    protected boolean isProgressing() {
        return progressing;
    }

    /**
     * Needs the views from onCreateView, because it reads recyclerView, progressBar and emptyText.
     */
    protected void setProgressing(boolean progressing) {
        Logger.debug( "set progressing: " + progressing);
        this.progressing = progressing;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        String emptyMessage;

        if (this.progressing) {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            emptyMessage = "";
                // In items mode, getEmptyText is shown only when the list is empty. In the other
                // mode, getSingleItemHint is shown for zero or one item; for example, a count of 1
                // shows the hint, while 2 hides it.
                if (hasItemsMode()) {
                    if (adapter.getItemCount() == 0) {
                        try {
                            emptyMessage = getEmptyText();
                        } catch (IllegalStateException e) {
                            // Leave the message empty
                        }
                    }
                } else {
                    if (adapter.getItemCount() <= 1) {
                        emptyMessage = getSingleItemHint();
                    }
                }

            // A null or empty message hides the text view instead of showing blank text.
            if (!TextUtils.isEmpty(emptyMessage)) {
                emptyText.setText(emptyMessage);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void refreshPath() {
        pathText.setText(getPathText());
        // Waits for the next layout pass so that pathText has its new width before scrolling. The
        // listener removes itself so that it runs only once.
        pathScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scroll to the right
                pathScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                pathScroll.scrollTo(pathText.getWidth(), 0);
            }
        });
    }

    /**
     * True selects the empty-list message in setProgressing, and false selects the single-item
     * hint.
     */
    protected abstract boolean hasItemsMode();

    @Nullable
    protected abstract String getPathText();

    @Nullable
    protected abstract String getEmptyText();

    @Nullable
    protected abstract String getSingleItemHint();

    protected abstract void onRefresh();
}
