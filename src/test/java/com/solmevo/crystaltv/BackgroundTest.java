/*
 * Exercises the playlist's background work against the stub service. A forced update that removes
 * channel 3 must shrink the list to five while the preview stays on channel 6. A guide path the
 * service lacks must end FAILED. A channel logo must be written to the cache directory and read
 * from there at the next launch, so the service sees only one request for it.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.launch;
import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubservice.StubTvService;

/** Job 12: forced playlist update, guide downloads, logo cache. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Test
	public void forcedUpdateReplacesPlaylistAndKeepsCurrentChannel() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = launch().get();
		final ListView logos = (ListView) nav.findViewById(R.id.navChannelIconsList);
		// Selecting position 5 makes the channel current whose id the final assert expects to be
		// 6.
		logos.performItemClick(null, 5, 5);
		// (?s) lets the lazy .*? span lines, so only the first block for channel 3 is removed.
		StubTvService.setPlaylist(StubTvService.playlist().replaceFirst("(?s)<channel id=\"3\">.*?</channel>", ""));
		Playlist.getSharedInstance().forceUpdate();
		final Preview preview = (Preview) nav.findViewById(R.id.navPreview);
		// Also waits for the list to be visible again and for the preview to show the new current
		// channel object.
		waitFor("the new channel list", () -> Playlist.getSharedInstance().isReady() && logos.getAdapter().getCount() == 5
				&& logos.getVisibility() == View.VISIBLE && preview.getChannel() == Playlist.getSharedInstance().getCurrent());
		assertEquals("6", preview.getChannel().getId());
	}

	@Test
	public void guideTheServiceLacksEndsFailed() throws Exception {
		AppTestSupport.freshService();
		// Points channel 3's guide at a path the service does not serve.
		StubTvService.setPlaylist(StubTvService.playlist().replace("/tv/program1/3.db", "/tv/program1/9.db"));
		launch();
		final Guide guide = Playlist.getSharedInstance().getChannelById("3").guide;
		waitFor("the failed guide", () -> guide.getState() == Guide.State.FAILED);
	}

	@Test
	public void logoIsCachedAndReadFromTheCacheAtNextStart() throws Exception {
		AppTestSupport.freshService();
		launch();
		final File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo_1.png");
		waitFor("the cached logo", () -> cached.length() > 0 && Playlist.getSharedInstance().getChannelById("1").logo != null);
		// Forgets only the in-memory playlist; the cache directory stays, and the second launch
		// must use it.
		AppTestSupport.forgetPlaylist();
		launch();
		waitFor("the logo", () -> Playlist.getSharedInstance().getChannelById("1").logo != null);
		// One request in all: the first launch downloaded the logo, and the second read the cached
		// file.
		assertEquals(1, StubTvService.requests("/tv/logo/1.png"));
	}
}
