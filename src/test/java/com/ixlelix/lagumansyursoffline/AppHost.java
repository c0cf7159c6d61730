package com.ixlelix.lagumansyursoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android host's part under Robolectric, which does not run the services that the app
 * starts or binds: it runs each started IntentService through its handleIntent, keeps each other
 * Service as one instance across its commands, and hands the bound services their binders.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * There is one controller per Service class, so a service keeps its state across commands and
	 * binds until unbound removes it.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * These are the classes bound in the constructor. start skips their bind intents.
	 */
	private final Set<Class<?>> bound = new HashSet<>();
	/**
	 * The id is shared by all started commands, so each startCommand gets a new id, starting at 1.
	 */
	private int startId;

	AppHost() {
		// The app keeps these in static fields, which outlive a Robolectric test.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheMaps");
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		// Each song plays for three minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// The bindings are registered before any screen starts, so the screen's bindService
		// receives these services' binders.
		bind(AudioService.class);
		bind(AudioCacheService.class);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// The service is built and created on first use only. Later calls return the same instance
		// until unbound removes it.
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
	}

	private void bind(Class<? extends Service> type) {
		bound.add(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, type), new ComponentName(app, type), service(type).onBind(null));
	}

	/**
	 * Runs the services started so far, and those that they start, until none is left and the
	 * main looper is idle.
	 */
	void run() {
		while (true) {
			// Idling first lets main-looper work that starts services run before the queue is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			start(intent);
		}
	}

	/**
	 * Runs the host until the app's worker threads have brought the condition about.
	 */
	void await(BooleanSupplier condition) throws InterruptedException {
		// This runs at most 500 rounds of 10 ms, about five seconds. It returns without failing if
		// the condition never holds, so the caller's assertions must check it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			run();
		}
	}

	/**
	 * Ends a service that only the screen bound, as Android does once the screen unbinds it, and
	 * runs what its end starts.
	 */
	void unbound(Class<? extends Service> type) {
		// The service must already exist: remove gives null for an unknown class. A later service
		// call builds a new instance.
		services.remove(type).destroy();
		run();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Robolectric lists the app's bindings among the services it started.
			if (bound.contains(type) && intent.filterEquals(new Intent(app, type))) {
				return;
			}
			if (IntentService.class.isAssignableFrom(type)) {
				// Each started IntentService is a new instance: it is created, handles this one
				// intent and is destroyed.
				Robolectric.buildIntentService((Class<IntentService>) type, intent)
						.create().handleIntent().destroy();
			} else {
				service((Class<Service>) type);
				services.get(type).withIntent(intent).startCommand(0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			// A started intent naming an unknown class fails the test.
			throw new AssertionError(e);
		}
	}

	private static void clearStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
