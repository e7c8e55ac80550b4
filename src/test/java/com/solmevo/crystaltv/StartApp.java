/*
 * Starts the stub service, launches Navigator and waits until its programme listing has rows. It
 * then prints the shared Playlist's channels, marking locked ones and the current one, the
 * programme on the current channel now, and each listing row as a time and title. It asserts
 * nothing; the printed text is its result.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;

import android.widget.ListView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: the stub TV service and the app under Robolectric, Navigator from the
 * launcher intent; prints what Navigator shows. Not a test (run it with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTVApplication.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		final ListView guide = (ListView) nav.findViewById(R.id.navProgrammListing);
		// The listing's adapter is set asynchronously, and reading it before this wait could give
		// null or no rows.
		waitFor("the guide", () -> guide.getAdapter() != null && guide.getAdapter().getCount() > 0);
		Playlist playlist = Playlist.getSharedInstance();
		System.out.println("Channels:");
		for (Channel c : playlist.getChannels())
			System.out.println("  " + c.name + (c.accessGranted() ? "" : " (locked)") + (playlist.getCurrent() == c ? "  <- current" : ""));
		Guide current = playlist.getCurrent().guide;
		System.out.println("Now on " + playlist.getCurrent().name + ": " + current.getCurrentProgrammTitle() + " "
				+ current.getCurrentProgrammSchedule());
		System.out.println("Today's guide:");
		for (int i = 0; i < guide.getAdapter().getCount(); i++) {
			GuideItem item = (GuideItem) guide.getAdapter().getItem(i);
			// %tR formats the long start in milliseconds as 24-hour hours:minutes, e.g. a 1:05 pm
			// start prints "13:05".
			System.out.println(String.format("  %tR %s", item.start, item.title));
		}
	}
}
