package com.pribenia.cast.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The folders that hold the device's videos; opening one lists its videos, and back returns to
 * the folders.
 */
public class FolderAdapter extends BaseAdapter {

    private final Activity activity;
    private final Map<String, List<String>> folders = new TreeMap<>();
    /** The open folder, or null while the folders themselves are listed. */
    private String openFolder;

    public FolderAdapter(Activity activity) {
        this.activity = activity;
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATA + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                String folder = new File(path).getParent();
                if (!folders.containsKey(folder)) {
                    folders.put(folder, new ArrayList<String>());
                }
                folders.get(folder).add(path);
            }
            cursor.close();
        }
    }

    private List<String> entries() {
        return openFolder == null ? new ArrayList<>(folders.keySet()) : folders.get(openFolder);
    }

    @Override
    public int getCount() {
        return entries().size();
    }

    /** The path of a folder, or of a video in the open folder. */
    @Override
    public String getItem(int position) {
        return entries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Opens the folder at this position; false inside a folder, where the position is a video. */
    public boolean open(int position) {
        if (openFolder != null) {
            return false;
        }
        openFolder = getItem(position);
        notifyDataSetChanged();
        return true;
    }

    /** Goes back from an open folder to the folders; false when already there. */
    public boolean navigateBack() {
        if (openFolder == null) {
            return false;
        }
        openFolder = null;
        notifyDataSetChanged();
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        String path = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(new File(path).getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(openFolder == null
                ? activity.getResources().getQuantityString(com.pribenia.cast.R.plurals.folder_video_count,
                folders.get(path).size(), folders.get(path).size())
                : "");
        return view;
    }
}
