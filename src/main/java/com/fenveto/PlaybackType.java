package com.fenveto;

/** Where an ad may play: on this device (REGULAR), on the cast device (CAST), or either (ALL). */
public enum PlaybackType {
    REGULAR, CAST, ALL;

    /** Whether an ad of this type may play under the global type: ALL lets every ad through. */
    public boolean filter(PlaybackType global) {
        return global == ALL || isEqualOrAll(global);
    }

    public boolean isEqualOrAll(PlaybackType type) {
        return this == type || this == ALL;
    }
}
