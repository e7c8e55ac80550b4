/*
 * Tests Screen playing channels through the video view, reached by clicking Navigator's preview.
 * open registers stream durations with ShadowMediaPlayer, builds Screen from the intent Navigator
 * started, and calls the surface callbacks by hand so the player gets a surface. view finds ids
 * even inside overlays that are detached while hidden. waitPlaying waits for the shown bottom
 * overlay, the right data source and a started player. The tests cover wrapping channel switches,
 * preview browsing without leaving playback, scale modes, VOD controls, and a stream that cannot
 * open.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Future;

/** Job 4: Screen plays a free channel through StreamVideoView, opened from Navigator's preview. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Kept so a test can drive Screen through pause, stop and destroy.
	 */
	private ActivityController<Screen> screenController;

	private Screen screen;

	/**
	 * The enclosing layout and the three overlays, captured while all are attached so view can
	 * search them later.
	 */
	private View[] parts;

	/** Navigator opens channel i from its preview; the host makes the surface and knows the streams. */
	private void open(int i, boolean streamsKnown) throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		Playlist p = Playlist.getSharedInstance();
		if (streamsKnown) for (Channel c : p.getChannels())
			ShadowMediaPlayer.addMediaInfo(source(c), new ShadowMediaPlayer.MediaInfo(60000, 0));
		p.switchTo(i);
		nav.findViewById(R.id.navPreview).performClick();
		screenController = Robolectric.buildActivity(Screen.class, shadowOf(nav).getNextStartedActivity()).setup();
		screen = screenController.get();
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(
				ReflectionHelpers.getField(screen, "screen"))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
		// overlays leave the view tree while hidden
		parts = new View[] {view(R.id.screenEnclosingLayout), view(R.id.screenMiddleOverlay),
				view(R.id.screenPreviewOverlay), view(R.id.screenBottomOverlay)};
	}

	private static DataSource source(Channel c) {
		return DataSource.toDataSource(c.streamUrl);
	}

	private View view(int id) {
		View v = screen.findViewById(id);
		// The search starts at 1, because parts[0] is the layout itself. An id found nowhere ends
		// with an index out of range.
		for (int i = 1; v == null; i++) v = parts[i].findViewById(id);
		return v;
	}

	/** A tap in the middle third of the screen brings up the controls. */
	private void tapMiddle() {
		View root = view(R.id.screenEnclosingLayout);
		// Half the display height lands the tap in the middle third.
		int y = screen.getWindowManager().getDefaultDisplay().getHeight() / 2;
		shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		assertTrue(view(R.id.screenMiddleOverlay).isShown());
	}

	private MediaPlayer player() {
		// The player is the video view's private mMediaPlayer.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "screen"), "mMediaPlayer");
	}

	/** Waits until channel i plays and the bottom overlay shows. */
	private void waitPlaying(int i) throws Exception {
		final Channel c = Playlist.getSharedInstance().getChannels().get(i);
		waitFor("channel " + i + " playing", () -> view(R.id.screenBottomOverlay).isShown()
				&& source(c).equals(shadowOf(player()).getDataSource()) && shadowOf(player()).getState() == State.STARTED);
		assertSame(c, Playlist.getSharedInstance().getCurrent());
	}

	@Test
	public void playsCurrentChannelSwitchesWithWrapAndExits() throws Exception {
		open(0, true);
		waitPlaying(0);
		tapMiddle();
		// Previous from index 0 wraps to 5, the last channel; next from 5 wraps back to 0.
		view(R.id.screenControlPrev).performClick();
		waitPlaying(5);
		tapMiddle();
		view(R.id.screenControlNext).performClick();
		waitPlaying(0);
		tapMiddle();
		view(R.id.screenControlExit).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pipBrowsesPreviewsUntilTappedAndScaleCycles() throws Exception {
		open(0, true);
		waitPlaying(0);
		MediaPlayer first = player();
		tapMiddle();
		view(R.id.screenControlPip).performClick();
		assertTrue(view(R.id.screenPreviewOverlay).isShown());
		Preview preview = (Preview) view(R.id.screenNextChannelPreview);
		// Next from channel index 0 shows id "2"; previous twice goes back to index 0 and then
		// wraps to id "6".
		view(R.id.screenNextChannelButton).performClick();
		assertEquals("2", preview.getChannel().getId());
		view(R.id.screenPrevChannelButton).performClick();
		view(R.id.screenPrevChannelButton).performClick();
		assertEquals("6", preview.getChannel().getId());
		// Browsing previews leaves the original player started.
		assertSame(first, player());
		assertEquals(State.STARTED, shadowOf(first).getState());
		// Tapping the preview switches playback to the channel it shows, index 5.
		preview.performClick();
		assertFalse(view(R.id.screenPreviewOverlay).isShown());
		waitPlaying(5);

		com.solmevo.video.AbstractVideoView v = ReflectionHelpers.getField(screen, "screen");
		// Each click of the scale toggle moves to the next mode, which must read 2, then 1, then
		// 0.
		for (int mode : new int[] {2, 1, 0}) {
			view(R.id.screenScaleToggleWrapper).performClick();
			assertEquals(mode, v.getMode());
		}
	}

	@Test
	public void vodShowsPositionBarAndPlayPause() throws Exception {
		open(2, true);
		waitPlaying(2);
		assertEquals(View.VISIBLE, view(R.id.screenControlPosition).getVisibility());
		// The registered 60000 ms duration prints as 01:00, with the position still at 00:00.
		assertEquals("00:00 / 01:00", ((TextView) view(R.id.screenChannelTime)).getText().toString());
		view(R.id.screenPlayToggleWrapper).performClick();
		assertEquals(State.PAUSED, shadowOf(player()).getState());
		view(R.id.screenPlayToggleWrapper).performClick();
		assertEquals(State.STARTED, shadowOf(player()).getState());

		// The refresh task is taken before exit so it can still be inspected after destroy.
		Future<?> refresh = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "vodController"), "updateUiTask");
		tapMiddle();
		view(R.id.screenControlExit).performClick();
		screenController.pause().stop().destroy();
		assertTrue(refresh.isCancelled()); // the one-second refresh ends with the screen
	}

	@Test
	public void streamThatFailsToOpenClosesWithMessage() throws Exception {
		open(0, false);
		// No stream info was registered, so opening fails; Screen then finishes with the OpenErr
		// toast.
		waitFor("Screen closing", () -> screen.isFinishing());
		assertEquals(screen.getString(R.string.OpenErr), ShadowToast.getTextOfLatestToast());
	}
}
