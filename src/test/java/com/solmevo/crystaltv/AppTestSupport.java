/*
 * Gives the Robolectric tests a common way to reset the app's static state, start the stub
 * service, launch Navigator, reach a Wizard and wait for background work. Waiting runs the main
 * looper in small steps while the test thread sleeps, so posted UI work and the app's own threads
 * both progress. Tests call freshService first, because the playlist and its update task live in
 * static fields that outlast a single test.
 */
package com.solmevo.crystaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.solmevo.smartchoice.Wizard;
import com.solmevo.video.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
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
		// Start, then reset: the service may still be running from an earlier test, and reset
		// returns it to its initial data.
		StubTvService.reset();
		forgetPlaylist();
	}

	public static void forgetPlaylist() {
		// The update task is cancelled with interruption so it stops working on the forgotten
		// playlist.
		ScheduledFuture<?> task = ReflectionHelpers.getStaticField(Playlist.class, "updateTask");
		if (task != null) task.cancel(true);
		ReflectionHelpers.setStaticField(Playlist.class, "updateTask", null);
		// Cleared so the next launch does not find the playlist of an earlier test.
		ReflectionHelpers.setStaticField(Playlist.class, "sharedInstance", null);
		// Set back to 0 with the playlist, as a new process would have it.
		ReflectionHelpers.setStaticField(Navigator.class, "lastVersionOffered", 0);
	}

	/** Runs the main looper until the condition holds, while the app's threads go on. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(30000, what, condition);
	}

	/** waitFor with a limit of its own, for waits that outlast 30 s (e.g. the playlist's retries). */
	public static void waitFor(long millis, String what, Callable<Boolean> condition) throws Exception {
		// Uses wall-clock time rather than the Robolectric clock, because the app's threads run in
		// real time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each round advances the looper's clock by 20 ms, so delayed posts also fall due. A
			// post delayed by 1 s runs after about 50 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// A null answer counts as false.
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
		// Waits for both a ready playlist and a current channel.
		waitFor("the playlist", () -> Playlist.getSharedInstance().isReady()
				&& Playlist.getSharedInstance().getCurrent() != null);
		return nav;
	}

	/** Waits until the playlist's guide updater has downloaded every channel's guide. */
	public static void waitForGuides() throws Exception {
		waitFor("the guides", () -> {
			// A guide that ends FAILED keeps this waiting until the 30 s limit.
			for (Channel c : Playlist.getSharedInstance().getChannels())
				if (c.guide.getState() != Guide.State.READY) return false;
			return true;
		});
	}

	/** The Wizard built from the intent the activity started last, which must be for the Wizard. */
	public static Wizard startedWizard(Activity from) {
		// getNextStartedActivity also takes the intent off the queue, so a second call sees the
		// next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Wizard.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Wizard.class, intent).setup().get();
	}

	/** Picks the channel in Navigator's list and clicks the preview. */
	public static void openChannel(Navigator nav, int index) throws Exception {
		final ListView logos = (ListView) nav.findViewById(R.id.navChannelIconsList);
		waitFor("logos", () -> logos.getAdapter() != null && logos.getAdapter().getCount() > index);
		// Earlier started intents are cleared so startedWizard reads the one this click starts.
		shadowOf(nav).clearNextStartedActivities();
		// Both the position and the id are the index; the clicked view is passed as null.
		logos.performItemClick(null, index, index);
		nav.findViewById(R.id.navPreview).performClick();
	}

	/** Picks the channel and clicks the preview: the Wizard it starts. */
	public static Wizard wizardOfChannel(Navigator nav, int index) throws Exception {
		openChannel(nav, index);
		return startedWizard(nav);
	}

	/** Clicks the Wizard's button with this label. */
	public static void press(Wizard wizard, String label) {
		ArrayList<View> found = new ArrayList<View>();
		wizard.findViewById(R.id.wizButtonsContainer).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match. findViewsWithText matches case-insensitively on contained text,
		// so a label inside a longer one may match first, and an absent label throws
		// IndexOutOfBoundsException.
		found.get(0).performClick();
	}
}
