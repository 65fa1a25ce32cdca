/*
 * Dagger 1 binding that creates NotificationService instances and fills their one injected field,
 * ffmpeg. The linker calls attach first to resolve the FFmpeg binding, and getDependencies then
 * reports that binding as a members-injection dependency. get, newInstance and injectMembers all
 * end in injectFields, which copies ffmpegAdapter.get() into the service.
 */
package com.pribenia.cast.utils;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NotificationService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the NotificationService members marked with {@code @Inject} annotation.</li>
 * <li>Being a valid element in the dependency graph.</li>
 * </ul>
 */
public final class NotificationService$$InjectAdapter extends Binding<NotificationService> implements MembersInjector<NotificationService>, Provider<NotificationService> {

	/**
	 * Resolved in attach and null before that, so injectFields must not run until the graph has
	 * linked this binding.
	 */
	private Binding<FFmpeg> ffmpegAdapter;

	public NotificationService$$InjectAdapter() {
		// Arguments are the provide key, the members key, a non-singleton flag and the required-by
		// class. The keys must match the strings the graph looks the service up by.
		super("com.pribenia.cast.utils.NotificationService", "members/com.pribenia.cast.utils.NotificationService", false,
				NotificationService.class);
	}

	@Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
		// FFmpeg is requested by its fully qualified name, with NotificationService named as the
		// class that requires it.
		ffmpegAdapter = (Binding<FFmpeg>) linker.requestBinding("com.github.hiteshsondhi88.libffmpeg.FFmpeg", NotificationService.class, getClass().getClassLoader());
    }

	@Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set getBindings, Set injectMembersBindings) {
		// Reported only as a members-injection dependency, since the service is built with its
		// no-argument constructor.
		injectMembersBindings.add(ffmpegAdapter);
    }
	
	@Override
    public NotificationService get() {
        NotificationService result = new NotificationService();
        injectMembers(result);
        return result;
    }

	@Override
	public void injectMembers(NotificationService object) {
        injectFields(object);
    }

	public NotificationService newInstance() {
        NotificationService result = new NotificationService();
        injectFields(result);
        return result;
    }
	
    public void injectFields(NotificationService object) {

		object.ffmpeg = ffmpegAdapter.get();
    }

}
