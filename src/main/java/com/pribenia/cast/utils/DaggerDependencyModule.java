package com.pribenia.cast.utils;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.Module;
import dagger.Provides;

/** Gives NotificationService its FFmpeg. Dagger's compiler does not run: the adapter beside it stands for its output. */
@Module(injects = NotificationService.class)
public class DaggerDependencyModule {
    private final Context context;

    public DaggerDependencyModule(Context context) {
        this.context = context;
    }

    @Provides
    FFmpeg provideFFmpeg() {
        return FFmpeg.getInstance(context);
    }
}
