/*
 * Drives the grid screen from end to end. It launches Navigator against a freshly reset
 * StubTvService, clicks the matrix button, and builds Grid from the intent Navigator actually
 * started. It then waits until every shown Preview has a cached picture and checks that the
 * preview of channel 2 is fetched again later. Finally it clicks the second cell and expects
 * Screen to open with the shared Playlist on that channel.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubservice.StubTvService;

/** Jobs 2 and 3: the matrix button opens Grid, whose previews show, refresh and open their channel. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

	@Test
	public void matrixButtonOpensGridWhosePreviewsShowRefreshAndOpenTheChannel() throws Exception {
		AppTestSupport.freshService();
		ActivityController<Navigator> nav = AppTestSupport.launch();
		// Clearing first makes getNextStartedActivity return the intent from this click, not one
		// started during launch.
		shadowOf(nav.get()).clearNextStartedActivities();
		nav.get().findViewById(R.id.navButtonMatrix).performClick();
		Intent intent = shadowOf(nav.get()).getNextStartedActivity();
		assertEquals(Grid.class.getName(), intent.getComponent().getClassName());
		nav.pause();
		Grid grid = Robolectric.buildActivity(Grid.class, intent).setup().get();
		final GridView view = (GridView) grid.findViewById(R.id.grid);
		// With no children the loop passes at once, so the count check of at least two keeps an
		// empty grid from satisfying the wait.
		waitFor("the previews", () -> {
			for (int i = 0; i < view.getChildCount(); i++)
				if (((Preview) view.getChildAt(i)).getChannel().cachedPreview == null) return false;
			return view.getChildCount() >= 2;
		});
		// The count is taken after the first pictures arrived, so a later higher count can only be
		// a refresh.
		int downloads = StubTvService.requests("/tv/preview/2.png");
		waitFor("a refreshed preview", () -> StubTvService.requests("/tv/preview/2.png") > downloads);

		// Cell index 1 holds channel id "2", as the last assertion confirms.
		view.getChildAt(1).performClick();
		assertEquals(Screen.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2", Playlist.getSharedInstance().getCurrent().getId());
	}
}
