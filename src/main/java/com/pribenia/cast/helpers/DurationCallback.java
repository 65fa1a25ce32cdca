package com.pribenia.cast.helpers;

/** Receives a duration found by ffmpeg. */
public interface DurationCallback<T> {
    void onResult(T duration);
}
