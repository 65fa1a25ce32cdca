/*
 * Wraps one event kind together with an optional text or float payload, so that many kinds of
 * message can share a single type. Each constructor fills at most one of the two payload fields.
 */
package com.pribenia.cast.events;

public class EventBusMsg {

    public enum What {
        UPDATE_FPS,
        UPDATE_UI_BUTTONS,
        UPDATE_UI_LOW_FPS,
        UPDATE_UI_ERROR,
        UPDATE_TIME_PASSED,
        UPDATE_TRANSCODING_TIME_LEFT,
        UPDATE_TRANSCODING_TIME,
        AC3_IS_READY,
        KILL_TRANSCODING_SERVICE,
        HIDE_PROGRESS_AND_TIMER,
        UPDATE_ADVERTISEMENT_TIME_LEFT,
        SHOW_PLAY,
        SHOW_VAST,
        NEXT_SEGMENT_NOT_READY,

        SUBS_LOCAL_LOAD,
        SUBS_LOCAL_DONE,
        SUBS_LOCAL_FAIL,

        DLNA_SMB_SCREEN,
        DLNA_SCREEN,
        SMB_SCREEN,
        DLNA_REFRESH,

        RECEIVER_RANGE_NOT_SATISFIABLE,
        RECEIVER_WRONG_ITEM_PLAY,
        RECEIVER_WRONG_ITEM_PLAY_FORCE,
        IMAGE_DISMISS_PROGRESS_DIALOG
    }

    /**
     * Leaves text null and value 0, so a receiver has to check what before it reads either
     * payload.
     */
    public EventBusMsg(What what) {
        this.what = what;
    }

    public EventBusMsg(What what, String text) {
        this.what = what;
        this.text = text;
    }

    public EventBusMsg(What what, float value) {
        this.what = what;
        this.value = value;
    }

    /**
     * These fields are public and not final, so any holder of the message can change its kind or
     * payload after it is built.
     */
    public What what;
    public String text;
    public float value;
}
