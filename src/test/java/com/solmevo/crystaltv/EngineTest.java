/*
 * Checks CrystalVideoView under Robolectric by acting as the host's surface. createSurface swaps
 * in a holder with a real frame and a canvas that records where frames are drawn, then fires
 * surfaceCreated to the view's callbacks. The tests cover reaching the playback state from
 * EngineTestActivity and applying a seek and start made before the surface existed. They also
 * check that a second URI gets its own duration, that frames fill a surface of the same aspect
 * with or without engine resizing, and that Screen plays through the engine and prepares again
 * after a channel switch.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.solmevo.video.CrystalVideoView;
import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Jobs 14 and 4 with the preference on: playing through CrystalVideoView and the native engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * The host's part: the surface of w x h exists (the fake holder has no frame and no canvas, which a
	 * device's has); returns the rectangle the frames are drawn into.
	 */
	private static Rect createSurface(CrystalVideoView v, final int w, final int h) {
		final Rect drawn = new Rect();
		// The shadow's own holder is used only to read the callbacks the view registered with it.
		ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
		ShadowSurfaceView.FakeSurfaceHolder framed = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, w, h);
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas() {
					@Override
					public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
						// Only the destination rectangle is recorded, and the last frame drawn
						// wins.
						drawn.set(dst);
					}
				};
			}
		};
		// Replaced before the callbacks run, so the view's mHolder is already the framed holder
		// when they do.
		ReflectionHelpers.setField(v, "mHolder", framed);
		// The list is copied first, since a callback may add or remove callbacks while it is being
		// walked.
		for (SurfaceHolder.Callback cb : new ArrayList<>(fake.getCallbacks())) cb.surfaceCreated(framed);
		return drawn;
	}

	@Test
	public void engineTestActivityReachesPrepared() throws Exception {
		final CrystalVideoView v = (CrystalVideoView) Robolectric.buildActivity(EngineTestActivity.class).setup().get()
				.findViewById(R.id.engine_render_view);
		createSurface(v, 480, 320);
		waitFor("prepared", v::isInPlaybackState);
	}

	@Test
	public void resumedVideoSeeksWhenPreparedAndTheNextVideoHasItsOwnDuration() throws Exception {
		final CrystalVideoView v = new CrystalVideoView(RuntimeEnvironment.getApplication());
		v.setVideoURI(Uri.parse("rtsp://u1.balancer.example/vod/3.mp4?ch=3"));
		// Seek and start come before any surface exists, so the view must keep both until the
		// video is prepared.
		v.seekTo(30000);
		v.start();
		createSurface(v, 480, 320);
		// A buffer percentage of 100 is taken as the sign that the engine has prepared the video.
		waitFor("the video prepared", () -> v.getBufferPercentage() == 100);
		assertTrue(v.getCurrentPosition() >= 30000);
		assertTrue(v.isPlaying());
		// The live stream below must report 0, so a duration is not carried over from the previous
		// URI.
		assertEquals(60000, v.getDuration());

		v.setVideoURI(Uri.parse("http://u1.balancer.example/stream/1.ts?ch=1"));
		waitFor("the live stream prepared", () -> v.getBufferPercentage() == 100);
		assertEquals(0, v.getDuration());
	}

	@Test
	public void frameOfTheSurfaceAspectFillsIt() throws Exception {
		// frames of the surface's size when the engine resizes them, else of 320x240: both 4:3 as the surface
		for (boolean resize : new boolean[] {true, false}) {
			// commit writes synchronously, so the view created next reads the new value.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("prefsUseCrystalEngineResize", resize).commit();
			final CrystalVideoView v = new CrystalVideoView(RuntimeEnvironment.getApplication());
			v.setVideoURI(Uri.parse("http://u1.balancer.example/stream/1.ts?ch=1"));
			Rect drawn = createSurface(v, 640, 480);
			waitFor("the first frame", () -> v.getBufferPercentage() == 100);
			// In both modes the frame must cover the whole 640x480 surface.
			assertEquals(new Rect(0, 0, 640, 480), drawn);
		}
	}

	@Test
	public void screenPlaysThroughEngineAndRestartsOnSwitch() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefsUseCrystalEngine", true).commit();
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		// The first channel is made current before the preview is clicked, so Screen starts on it.
		Playlist.getSharedInstance().switchTo(0);
		nav.findViewById(R.id.navPreview).performClick();
		// Screen is built from the intent the preview click started.
		Screen screen = Robolectric.buildActivity(Screen.class, shadowOf(nav).getNextStartedActivity()).setup().get();
		final CrystalVideoView v = ReflectionHelpers.getField(screen, "screen");
		// With the engine on, the scale toggle stays hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.screenScaleToggle).getVisibility());
		final View bottom = screen.findViewById(R.id.screenBottomOverlay);
		final View next = screen.findViewById(R.id.screenControlNext);
		createSurface(v, 480, 320);
		waitFor("channel 1 prepared", () -> v.isInPlaybackState() && bottom.isShown());
		assertEquals(Playlist.getSharedInstance().getChannels().get(0).streamUrl, ReflectionHelpers.getField(v, "mUri").toString());

		// The bottom overlay hides at once on switching and shows again only once channel 2 is
		// prepared.
		next.performClick();
		assertFalse(bottom.isShown());
		waitFor("channel 2 prepared", () -> v.isInPlaybackState() && bottom.isShown());
		assertEquals(Playlist.getSharedInstance().getChannels().get(1).streamUrl, ReflectionHelpers.getField(v, "mUri").toString());
	}
}
