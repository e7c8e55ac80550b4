/*
 * Checks the start path. The Robolectric application must be the AndroidTVApplication named in
 * @Config, and Base's readable database must exist as a file. After Navigator is launched, its
 * logo list, preview and programme listing each fill in asynchronously, so each one is awaited by
 * polling rather than checked at once.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;


import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job 1: the application starts from the manifest and Navigator shows the playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTVApplication.class)
public class StartTest {

	@Test
	public void launcherShowsChannelsPreviewAndTodaysGuide() throws Exception {
		AppTestSupport.freshService();
		assertEquals(AndroidTVApplication.class, RuntimeEnvironment.getApplication().getClass());
		assertTrue(new File(Base.getInstance().getReadableDatabase().getPath()).exists());

		ActivityController<Navigator> controller = AppTestSupport.launch();
		final Navigator nav = controller.get();
		final ListView logos = (ListView) nav.findViewById(R.id.navChannelIconsList);
		// Exactly six logos are required; the lock checks below bind rows 3 and 0, so they depend
		// on that count.
		waitFor("logos", () -> logos.getAdapter() != null && logos.getAdapter().getCount() == 6);
		// getView with a null convertView inflates and binds a fresh row for that position: the
		// fourth channel must show its lock, the first must not.
		assertEquals(View.VISIBLE, logos.getAdapter().getView(3, null, logos).findViewById(R.id.logoItemLock).getVisibility());
		assertEquals(View.INVISIBLE, logos.getAdapter().getView(0, null, logos).findViewById(R.id.logoItemLock).getVisibility());

		final Preview preview = (Preview) nav.findViewById(R.id.navPreview);
		// The preview counts as ready once the current channel's cachedPreview is set, not when
		// the view draws.
		waitFor("the preview", () -> preview.getChannel().cachedPreview != null);
		final ListView guide = (ListView) nav.findViewById(R.id.navProgrammListing);
		waitFor("today's guide", () -> guide.getAdapter() != null && guide.getAdapter().getCount() > 0);
	}
}
