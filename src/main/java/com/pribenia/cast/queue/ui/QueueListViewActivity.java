/*
 * Mirrors the cast queue through the QueueDataProvider singleton: an ArrayAdapter is refilled from
 * the provider's item list on each refresh, and row buttons, taps and the menu become provider
 * calls. The queue listener is set only between onResume and onPause, and onResume refreshes on
 * its own to pick up changes that arrived while the screen was paused.
 */
package com.pribenia.cast.queue.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.pribenia.cast.R;
import com.pribenia.cast.queue.QueueDataProvider;

/**
 * The playlist on the cast device: a tap jumps to an item, the row buttons move an item up or
 * remove it, the menu clears the queue. The list follows the device's queue.
 */
public class QueueListViewActivity extends AppCompatActivity {

    private QueueDataProvider provider;
    private ArrayAdapter<MediaQueueItem> adapter;

    /**
     * Any queue change rebuilds the whole list rather than patching single rows.
     */
    private final QueueDataProvider.QueueListener queueListener = new QueueDataProvider.QueueListener() {
        @Override
        public void onQueueUpdated() {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue_list_activity);
        provider = QueueDataProvider.getInstance(this);
        ListView list = (ListView) findViewById(R.id.queue_list);
        list.setEmptyView(findViewById(R.id.queue_empty));
        // The base adapter first fills queue_title with the item's toString, and getView then
        // overwrites that text.
        adapter = new ArrayAdapter<MediaQueueItem>(this, R.layout.queue_row, R.id.queue_title) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MediaQueueItem item = getItem(position);
                TextView title = (TextView) row.findViewById(R.id.queue_title);
                MediaMetadata metadata = item.getMedia().getMetadata();
                // The content id is the fallback when the media has no metadata or no title. Bold
                // marks the row whose item id matches the provider's current item.
                title.setText(metadata != null && metadata.getString(MediaMetadata.KEY_TITLE) != null
                        ? metadata.getString(MediaMetadata.KEY_TITLE) : item.getMedia().getContentId());
                title.setTypeface(null, item.getItemId() == provider.getCurrentItemId() ? Typeface.BOLD : Typeface.NORMAL);
                // Listeners are set on every bind because rows are recycled, so the captured
                // position is always the one this row shows now.
                row.findViewById(R.id.queue_up).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first row has nowhere to move up, so its tap does nothing.
                        if (position > 0) provider.moveItem(position, position - 1);
                    }
                });
                row.findViewById(R.id.queue_remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        provider.removeItem(position);
                    }
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                provider.jumpToItem(view, adapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes made while paused were not delivered, so the list is rebuilt here.
        provider.setQueueListener(queueListener);
        refresh();
    }

    @Override
    protected void onPause() {
        // With the listener cleared, the provider no longer calls back into a paused activity.
        provider.setQueueListener(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.queue_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_queue) {
            provider.clearQueue();
            // The list is refreshed right away instead of relying on a queue update from the
            // provider.
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        // When the provider returns no items, the list's empty view is shown.
        adapter.clear();
        adapter.addAll(provider.getQueueItems());
    }
}
