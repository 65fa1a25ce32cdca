package com.pribenia.cast.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.ExplorerFiles;
import com.pribenia.cast.ui.ChooserLauncher;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * Shows the given images (local paths, smb:// or http addresses) on the TV one after another, every
 * few seconds, until Stop is pressed.
 */
public class SlideShowDialogFragment extends DialogFragment {
    public static final String TAG = SlideShowDialogFragment.class.getSimpleName();
    private static final long INTERVAL_MS = 5000;
    private static final String ARG_PATHS = "paths";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private int index;
    private TextView status;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (items.isEmpty() || getActivity() == null) {
                dismissAllowingStateLoss();
                return;
            }
            String name = names.get(index);
            status.setText(getString(R.string.slide_show_status, index + 1, items.size(), name));
            ChooserLauncher.getInstance().show(getActivity(), name, index, items);
            index = (index + 1) % items.size();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public static SlideShowDialogFragment newInstance(ArrayList<String> paths) {
        SlideShowDialogFragment fragment = new SlideShowDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PATHS, paths);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = getArguments().getStringArrayList(ARG_PATHS);
        if (paths != null) {
            for (String path : paths) {
                items.add(item(path));
                names.add(path.substring(path.lastIndexOf('/') + 1));
            }
        }
    }

    /** What ChooserLauncher shows: an SmbFile for smb://, the address for http, else a local File. */
    private static Object item(String path) {
        if (path.toLowerCase().startsWith("smb://")) {
            try {
                return new SmbFile(path);
            } catch (MalformedURLException e) {
                return path;
            }
        }
        return ExplorerFiles.isNetworkPath(path) ? path : new File(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_show_dialog, container, false);
        status = view.findViewById(R.id.slide_show_status);
        view.findViewById(R.id.slide_show_stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.post(next);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(next);
        super.onStop();
    }
}
