/*
 * Registers DaggerDependencyModule's single binding with Dagger 1's object graph: a provider of
 * the FFmpeg type whose get calls the module's provideFFmpeg.
 */
package com.pribenia.cast.utils;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

/** What Dagger 1's compiler writes for DaggerDependencyModule: the FFmpeg binding for NotificationService. */
public final class DaggerDependencyModule$$ModuleAdapter extends ModuleAdapter<DaggerDependencyModule> {
    private static final String[] INJECTS = {"members/com.pribenia.cast.utils.NotificationService"};

    public DaggerDependencyModule$$ModuleAdapter() {
        // In order: the injected NotificationService members, no static injections, not
        // overriding, no includes, complete, not a library.
        super(DaggerDependencyModule.class, INJECTS, new Class<?>[0], false, new Class<?>[0], true, false);
    }

    @Override
    public void getBindings(BindingsGroup bindings, final DaggerDependencyModule module) {
        bindings.contributeProvidesBinding("com.github.hiteshsondhi88.libffmpeg.FFmpeg",
                new ProvidesBinding<FFmpeg>("com.github.hiteshsondhi88.libffmpeg.FFmpeg", false,
                        "com.pribenia.cast.utils.DaggerDependencyModule", "provideFFmpeg") {
                    @Override
                    public FFmpeg get() {
                        return module.provideFFmpeg();
                    }
                });
    }
}
