package com.solmevo.crystaltv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

import stubservice.StubTvService;

/** Shared by the tests: the stub TV service, the app's process-wide state, waiting for work. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Starts the stub service afresh and forgets the playlist of an earlier test in this sandbox. */
	public static void freshService() throws Exception {
		StubTvService.start();
		StubTvService.reset();
		forgetPlaylist();
	}

	public static void forgetPlaylist() {
		ScheduledFuture<?> task = ReflectionHelpers.getStaticField(Playlist.class, "updateTask");
		if (task != null) task.cancel(true);
		ReflectionHelpers.setStaticField(Playlist.class, "updateTask", null);
		ReflectionHelpers.setStaticField(Playlist.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(Navigator.class, "lastVersionOffered", 0);
	}

	/** Runs the main looper until the condition holds, while the app's threads go on. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(30000, what, condition);
	}

	/** waitFor with a limit of its own, for waits that outlast 30 s (e.g. the playlist's retries). */
	public static void waitFor(long millis, String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Navigator started from the launcher intent, once its playlist is parsed and its guide shown. */
	public static ActivityController<Navigator> launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.solmevo.bgcntv", Navigator.class.getName());
		final ActivityController<Navigator> nav = Robolectric.buildActivity(Navigator.class, intent).setup();
		waitFor("the playlist", () -> Playlist.getSharedInstance().isReady()
				&& Playlist.getSharedInstance().getCurrent() != null);
		return nav;
	}
}
