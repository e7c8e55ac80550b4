package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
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

	/** The host's part: the surface exists (the fake holder has no frame, which a device's has). */
	private static void createSurface(CrystalVideoView v) {
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
		ShadowSurfaceView.FakeSurfaceHolder framed = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 480, 320);
			}
		};
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(framed);
	}

	@Test
	public void engineTestActivityReachesPrepared() throws Exception {
		final CrystalVideoView v = (CrystalVideoView) Robolectric.buildActivity(EngineTestActivity.class).setup().get()
				.findViewById(R.id.engine_render_view);
		createSurface(v);
		waitFor("prepared", v::isInPlaybackState);
	}

	@Test
	public void screenPlaysThroughEngineAndRestartsOnSwitch() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefsUseCrystalEngine", true).commit();
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		Playlist.getSharedInstance().switchTo(0);
		nav.findViewById(R.id.navPreview).performClick();
		Screen screen = Robolectric.buildActivity(Screen.class, shadowOf(nav).getNextStartedActivity()).setup().get();
		final CrystalVideoView v = ReflectionHelpers.getField(screen, "screen");
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.screenScaleToggle).getVisibility());
		final View bottom = screen.findViewById(R.id.screenBottomOverlay);
		final View next = screen.findViewById(R.id.screenControlNext);
		createSurface(v);
		waitFor("channel 1 prepared", () -> v.isInPlaybackState() && bottom.isShown());
		assertEquals(Playlist.getSharedInstance().getChannels().get(0).streamUrl, ReflectionHelpers.getField(v, "mUri").toString());

		next.performClick();
		assertFalse(bottom.isShown());
		waitFor("channel 2 prepared", () -> v.isInPlaybackState() && bottom.isShown());
		assertEquals(Playlist.getSharedInstance().getChannels().get(1).streamUrl, ReflectionHelpers.getField(v, "mUri").toString());
	}
}
