/*
 * A full-screen activity that plays one fixed stream in a CrystalVideoView as soon as it is
 * created and stops playback when paused; it does not start playing again on resume.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.solmevo.video.CrystalVideoView;
import com.solmevo.video.R;

public class EngineTestActivity extends Activity {
	private CrystalVideoView mRenderView;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.engine_test_layout);
		mRenderView = (CrystalVideoView)findViewById(R.id.engine_render_view);
		mRenderView.setVideoURI(Uri.parse("xttpt://203.0.113.21:44004/tv172.1?formatid=1&sessionid=SESSION_ID_PLACEHOLDER"));
		mRenderView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		mRenderView.stopPlayback();
	}
}
