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
import com.pribenia.cast.ui.ChooserLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Shows the given images on the TV one after another, every few seconds, until Stop is pressed. */
public class SlideShowDialogFragment extends DialogFragment {
    public static final String TAG = SlideShowDialogFragment.class.getSimpleName();
    static final long INTERVAL_MS = 5000;
    private static final String ARG_PATHS = "paths";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<File> files = new ArrayList<>();
    private int index;
    private TextView status;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (files.isEmpty() || getActivity() == null) {
                dismissAllowingStateLoss();
                return;
            }
            File file = files.get(index);
            status.setText(getString(R.string.slide_show_status, index + 1, files.size(), file.getName()));
            ChooserLauncher.getInstance().show(getActivity(), file.getName(), index, files);
            index = (index + 1) % files.size();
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
                files.add(new File(path));
            }
        }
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
