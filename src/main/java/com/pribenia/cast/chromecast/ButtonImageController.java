/*
 * Shows or hides the button from the queue in the device's media status: it finds the current
 * item's index and shows the button while another item follows. A click repeats the same lookup,
 * so the jump goes to the item after whichever one is current at the time of the click.
 */
package com.pribenia.cast.chromecast;

import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

import java.util.List;

/**
 * The mini controller's "next" button: shown while the queue has an item after the current one;
 * a click makes the device jump to it.
 */
public class ButtonImageController extends UIController {

    private final ImageView button;

    public ButtonImageController(ImageView button) {
        this.button = button;
        button.setImageResource(android.R.drawable.ic_media_next);
        // Stays hidden until a status update shows that a next item exists.
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaQueueItem next = nextItem();
                if (next != null) getRemoteMediaClient().queueJumpToItem(next.getItemId(), null);
            }
        });
    }

    @Override
    public void onMediaStatusUpdated() {
        button.setVisibility(nextItem() != null ? View.VISIBLE : View.INVISIBLE);
    }

    private MediaQueueItem nextItem() {
        RemoteMediaClient client = getRemoteMediaClient();
        MediaStatus status = client != null ? client.getMediaStatus() : null;
        if (status == null) return null;
        // getIndexById gives null when the current item id is not in the queue, and that case
        // yields no next item below.
        Integer index = status.getIndexById(status.getCurrentItemId());
        List<MediaQueueItem> items = status.getQueueItems();
        // With 3 items and current index 1, 2 < 3 gives items.get(2); at index 2, 3 < 3 fails and
        // the result is null.
        return index != null && index + 1 < items.size() ? items.get(index + 1) : null;
    }
}
