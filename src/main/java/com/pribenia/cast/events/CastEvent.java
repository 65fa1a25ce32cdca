package com.pribenia.cast.events;

/**
 * Event of the cast player screen (CastControllerActivity): `type` picks the kind; floatValue and
 * stringValue carry the fps and the transcoded time.
 */
public class CastEvent {

    public enum Type {
        UPDATE_FPS,
        UPDATE_TRANSCODING_TIME,
        NEXT_SEGMENT_NOT_READY,
        KILL_TRANSCODING_SERVICE,
        STOP_EXPLICIT_CLICK
    }

    public CastEvent(Type type) {
        this.type = type;
    }

    public Type type;
    public float floatValue;
    public String stringValue;
}
