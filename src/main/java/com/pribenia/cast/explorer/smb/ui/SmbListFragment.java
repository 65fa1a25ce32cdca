package com.pribenia.cast.explorer.smb.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pribenia.cast.utils.Logger;

import bolts.Continuation;
import bolts.Task;

import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.dialog.SlideShowDialogFragment;
import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.explorer.common.ExplorerFragmentAbstract;
import com.pribenia.cast.explorer.common.ExplorerUtils;
import com.pribenia.cast.explorer.smb.SmbClient;
import com.pribenia.cast.explorer.smb.SmbCredentials;
import com.pribenia.cast.explorer.smb.SmbNode;
import com.pribenia.cast.explorer.smb.adapter.SmbAdapter;
import com.pribenia.cast.explorer.smb.util.DisplayUtils;
import com.pribenia.cast.ui.ChooserLauncher;
import com.pribenia.cast.utils.CastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SmbListFragment extends ExplorerFragmentAbstract implements View.OnClickListener {
    public static final String TAG = SmbListFragment.class.getSimpleName();
    /**
     * Shared by all instances because it is static; each onCreate recomputes it from the screen
     * width, and both loaders apply it to the grid.
     */
    private static int columnCount;
    SmbAdapter smbAdapter;
    /**
     * The path on screen; the exact root string selects server discovery and item mode.
     */
    private String currentPath;
    /**
     * The load in progress, if any; null when loadFiles could not parse its path.
     */
    private Subscription scanSubscription;
    /**
     * Image paths of the last completed listing, handed to the slide show.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * The folder last opened by a tap; refreshCurrentNode reloads it.
     */
    private SmbNode currentNode;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isSearchable() {
        boolean result = false;
        // True at the root or when nothing is listed. Otherwise this opens the first item and
        // returns false, so the check itself navigates; in a folder that item is the parent entry,
        // when one could be built.
        if (hasItemsMode() || smbAdapter.isEmpty()) {
            result = true;
        } else {
            if (!smbAdapter.isEmpty()) {
                openItem(0);
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected boolean hasItemsMode() {
        // Only the exact root string counts; no server or folder path is item mode.
        return currentPath.equals("smb:////");
    }

    @Override
    protected String getPathText() {
        return getString(R.string.lan) + currentPath;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.smb_settings_hint);
    }

    @Override
    protected String getSingleItemHint() {
        return getString(R.string.files_not_found);
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(SmbClient.TAG + " smb fragment creation");
        // Example: 1000 px usable width and a 300 px folder width give 3 columns, each 333 px
        // wide. A width below one folder still gets one column.
        int folderWidth = getResources().getDimensionPixelSize(R.dimen.smb_folder_width);
        int screenPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int screenWidth = DisplayUtils.getScreenWidth(getActivity()) - 2 * screenPadding;
        columnCount = Math.max(1, screenWidth / folderWidth);
        currentPath = "smb:////";
        adapter = new SmbAdapter(getActivity(), this);
        smbAdapter = (SmbAdapter) adapter;
        // Each cell gets an equal share of the usable width, set on the adapter before any load.
        smbAdapter.setItemWidth(screenWidth / columnCount);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        slideShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SlideShowDialogFragment slideShow = SlideShowDialogFragment.newInstance(imagePaths);
                slideShow.setCancelable(false);
                slideShow.show(((MainActivity) getActivity()).getSupportFragmentManager(), SlideShowDialogFragment.TAG);
            }
        });
        // Starts the first load: at the root with no scan running, onRefresh begins server
        // discovery.
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        // Reloads only the root and only while no progress is shown; inside a folder a refresh
        // just logs.
        if (hasItemsMode() && !isProgressing()) {
            Logger.debug(SmbClient.TAG + " smb fragment refresh (first)");
            loadPath(currentPath);
        } else {
            Logger.debug(SmbClient.TAG + " smb fragment refresh (second)");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    public void cancelScan() {
        // Unsubscribing stops further callbacks from the old scan, so its results cannot land in
        // an adapter that a newer load has cleared.
        if ((scanSubscription != null) && (!scanSubscription.isUnsubscribed())) {
            Logger.debug("SMB: canceling scan");
            scanSubscription.unsubscribe();
        }
    }

    private void loadPath(final String path) {
        // Cancelled first so that only one scan feeds the adapter at a time.
        cancelScan();

        if (path.equals("smb:////")) {
            scanSubscription = loadServers();
        } else {
            scanSubscription = loadFiles(path);
        }
    }

    /**
     * use RxJava to scan the local net.
     */
    private Subscription loadServers() {
        Logger.debug(SmbClient.TAG + " getting nodes");
        // Servers arrive one at a time through onNext and are appended in discovery order.
        return SmbClient.getInstance().discoverServers()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object s) {
                        addNode((SmbNode) s);
                    }

                    @Override
                    public void onStart() {
                        // Runs when the subscription starts, before any node arrives: the grid is
                        // emptied, its columns are set and progress is shown.
                        smbAdapter.clear();
                        layoutManager.setSpanCount(columnCount);
                        setProgressing(true);
                    }

                    public void addNode(SmbNode node) {
                        smbAdapter.addItem(node);
                    }

                    @Override
                    public void onCompleted() {
                        Logger.debug(SmbClient.TAG + " smb fragment loader finished");
                        // Skipped once the fragment is detached; the button is shown only if some
                        // listed node has an image name.
                        if (isAdded()) {
                            setProgressing(false);
                            imagePaths = collectPaths(smbAdapter.getItems());
                            slideShowButton.setVisibility(imagePaths.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Progress stops, but servers already found stay listed.
                        Logger.error(SmbClient.TAG + " Could not find smb servers! " + e.getMessage());
                        setProgressing(false);
                    }

                });
    }

    private Subscription loadFiles(final String path) {
        Logger.debug(SmbClient.TAG + " getting files for: " + path);
        final SmbFile smbUrl;
        try {
            // A path that jcifs cannot parse is logged and no load starts; loadPath stores the
            // null that is returned.
            smbUrl = new SmbFile(path);
        } catch (Exception e) {
            Logger.exception(e);
            return null;
        }

        return SmbClient.getInstance().listFiles(smbUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<SmbNode>>() {
                    @Override
                    public void onNext(final List<SmbNode> smbNodes) {
                        // The folder's entries come as one list and are appended after the parent
                        // entry.
                        setItems(smbNodes);
                    }

                    @Override
                    public void onStart() {
                        smbAdapter.clear();
                        layoutManager.setSpanCount(columnCount);
                        // Added before progress starts, so the parent entry takes position 0,
                        // ahead of the folder's entries.
                        addGoBackItem();
                        setProgressing(true);
                    }

                    private void addGoBackItem() {
                        Callable<SmbNode> goBackTask = new Callable<SmbNode>() {
                            @Override
                            public SmbNode call() throws Exception {
                                SmbNode parentNode = null;
                                try {
                                    SmbFile parentUrl = new SmbFile(smbUrl.getParent());
                                    parentNode = new SmbNode(parentUrl);
                                } catch (Exception e) {
                                    Logger.exception(e, SmbClient.TAG + " can't add Go Back item: " + e);
                                }
                                return parentNode;
                            }
                        };
                        // The parent node is built on a background thread while this thread waits
                        // for it; a failure there yields null, and then no parent entry is added.
                        Task<SmbNode> task = Task.callInBackground(goBackTask);
                        try {
                            task.waitForCompletion();
                        } catch (InterruptedException e) {
                            Logger.exception(e, SmbClient.TAG + " can't add Go Back item: " + e);
                        }
                        if (task.getResult() != null) {
                            smbAdapter.addItem(task.getResult());
                        }
                    }

                    public void setItems(List<SmbNode> s) {
                        smbAdapter.addItems(s);
                    }

                    @Override
                    public void onCompleted() {
                        Logger.debug(SmbClient.TAG + " smb fragment loader finished");
                        if (isAdded()) {
                            setProgressing(false);
                            imagePaths = collectPaths(smbAdapter.getItems());
                            slideShowButton.setVisibility(imagePaths.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(SmbClient.TAG + String.format(" Could not load files for %s! %s", smbUrl.getName(), e.getClass()));
                        // Like completion, an error can arrive after the fragment has been
                        // detached; the dialog and the progress state need an attached one.
                        if (!isAdded()) {
                            return;
                        }
                        // Only an authentication failure offers a login; other errors are just
                        // logged, and whatever was already listed stays.
                        if (e instanceof SmbAuthException) {
                            showLoginDialog(smbUrl);
                        } else {
                            Logger.error(SmbClient.TAG + " Path is empty! " + e.getMessage());
                        }
                        setProgressing(false);
                    }
                });
    }

    private void showLoginDialog(final SmbFile smbFile) {
        // No dialog is built while the activity is finishing.
        if (!getActivity().isFinishing()) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            final View view = layoutInflater.inflate(R.layout.smb_login_dialog, null);
            new AlertDialog.Builder(getActivity())
                    .setTitle("Authorisation")
                    .setView(view)
                    .setPositiveButton(R.string.cast_tracks_chooser_dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            EditText loginEdit = view.findViewById(R.id.login);
                            EditText passwordEdit = view.findViewById(R.id.pass);
                            Editable loginEditable = loginEdit.getText();
                            Editable passwordEditable = passwordEdit.getText();
                            // Empty fields give empty strings. The credentials are stored for this
                            // file, and the same path is loaded again; currentPath is left as it
                            // is, and loadPath cancels any running scan first.
                            SmbCredentials smbCredentials = new SmbCredentials((loginEditable != null) ? loginEditable.toString() : "", (passwordEditable != null) ? passwordEditable.toString() : "");
                            SmbClient.getInstance().setCredentials(smbFile, smbCredentials);//set new credentials
                            loadPath(smbFile.getPath());
                        }
                    })
                    .setNegativeButton(R.string.cast_tracks_chooser_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Cancelling only hides the progress; the path stays as it was and
                            // nothing reloads.
                            setProgressing(false);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onClick(final View v) {
        // The tapped view's adapter position selects the node to open.
        int position = recyclerView.getChildAdapterPosition(v);
        openItem(position);
    }

    void openItem(final int position) {
        final SmbNode node = smbAdapter.getItem(position);

        // isFile runs in the background; the continuation runs on the UI thread, where the adapter
        // and views can be changed.
        Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return node.isFile();
            }
        }).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(final Task<Boolean> task) throws Exception {
                // Every file is reported as opened, but only an image goes on to the chooser, as a
                // one-item list starting at index 0.
                if (task.getResult()) {
                    CastUtils.reportFileOpened(getActivity(), node.getFile());
                    if (ExplorerUtils.isImage(node.getName())) {
                        List list = new ArrayList<>();
                        list.add(node.getFile());
                        ChooserLauncher.getInstance().show(getActivity(), node.getName(), 0, list);
                    }
                } else if (node.getPath().equals("smb:////")) {
                    currentPath = "smb:////";
                    refreshPath();
                    loadPath(currentPath);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new EventBusMsg(EventBusMsg.What.DLNA_SMB_SCREEN));
                } else {
                    // Any other folder becomes the current node and path, and is then loaded and
                    // announced.
                    currentNode = node;
                    currentPath = node.getPath();
                    refreshCurrentNode();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new EventBusMsg(EventBusMsg.What.SMB_SCREEN));
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void refreshCurrentNode() {
        // Does nothing until a folder has been opened.
        if (currentNode != null) {
            refreshPath();
            loadPath(currentNode.getPath());
        }
    }

    /**
     * Keeps the paths of nodes whose names count as images, in list order; null or empty input
     * gives an empty list.
     */
    private ArrayList<String> collectPaths(List<SmbNode> data) {
        ArrayList<String> imagePaths = new ArrayList<String>();
        if ((data != null) && !data.isEmpty())
            for (SmbNode n : data) {
                if (ExplorerUtils.isImage(n.getName())) {
                    imagePaths.add(n.getPath());
                }
            }

        return imagePaths;
    }

}
