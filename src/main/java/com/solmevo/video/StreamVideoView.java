/*
 * Drives a MediaPlayer through a state machine split into mCurrentState, what the player is doing,
 * and mTargetState, what the caller asked for. A player is created only once both a URI and a
 * surface exist, and a start or seekTo made earlier is recorded and applied in onPrepared. Losing
 * the surface releases the player but keeps the target, so a new surface reopens the video and
 * resumes it. Player callbacks update the video size, buffer percentage and error state, and
 * forward to the listeners held by AbstractVideoView.
 */
package com.solmevo.video;

import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.evnezo.crashreporter.MemLog;

/**
 * Plays a stream through android.media.MediaPlayer on this view's surface, and sizes the view to
 * the video by the scaling mode.
 */
public class StreamVideoView extends AbstractVideoView implements SurfaceHolder.Callback{
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlayer;
	private Uri mUri;
	/**
	 * In milliseconds; -1 while unknown, see getDuration.
	 */
	private int mDuration;
	private int mSeekWhenPrepared;  // recording the seek position while preparing
	/**
	 * Zero until the player reports a size, and onMeasure takes the whole space while either is
	 * zero.
	 */
	private int mVideoWidth, mVideoHeight;
	/**
	 * Last percent the player reported, reset to 0 for each new player.
	 */
	private int mCurrentBufferPercentage;

	public StreamVideoView(Context context) {
		super(context);
		initVideoView();
	}

	@SuppressWarnings("deprecation")
	private void initVideoView(){
		getHolder().addCallback(this);
		// Before API level 11 MediaPlayer draws only into a push-buffers surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}
	@Override
	public void setVideoURI(Uri uri) {
		mUri = uri;
		// A new URI drops any seek still pending from the previous video.
		mSeekWhenPrepared = 0;
		// Does nothing until the surface exists; surfaceCreated calls openVideo again.
		openVideo();
	}
	/**
	 * Playback stop routine. Releases the player if there is one.
	 */
	public void stopPlayback(){
		// Passing true also resets the target state, so a later surfaceCreated opens the video
		// again but does not start it.
		release(true);
	}
	@Override
	public void start() {
		// Before preparation, only the target state is recorded. onPrepared calls start again
		// while mTargetState is PLAYING.
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}
	/**
	 * Sets scaling mode and measures the view again for it.
	 */
	@Override
	public void setMode(int m){
		super.setMode(m);
		requestLayout();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;
		openVideo();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// A size change resumes playback only if playing was asked for; before preparation, start
		// just records that again.
		if (mTargetState == STATE_PLAYING){
			start();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = null;
		// The player cannot outlive its surface. The target state is kept, so a later
		// surfaceCreated opens the video again and plays it if playing was asked for.
		release(false);
	}

	/**
	 * Takes the whole space given, then narrows it to the video by the mode: MODE_DEFAULT fits
	 * the video inside keeping its aspect, MODE_FIT_WIDTH takes the full width keeping the aspect
	 * (a taller result is centred by the parent and cropped at top and bottom), MODE_FILL keeps
	 * the whole space. Until the video size is known the whole space is taken.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for AT_MOST and EXACTLY, and the video size only
		// for UNSPECIFIED.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			if (mMode == MODE_DEFAULT) {
				// Aspect ratios are compared by cross-multiplying, without division. A 640x360
				// video in 1000x1000 gives 640*1000 > 1000*360, so the width is kept and the
				// height becomes 1000*360/640 = 562.
				if (mVideoWidth * height > width * mVideoHeight) {
					height = width * mVideoHeight / mVideoWidth;
				} else if (mVideoWidth * height < width * mVideoHeight) {
					// A 360x640 video in 1000x1000 gives 360*1000 < 1000*640, so the width becomes
					// 1000*360/640 = 562. Equal aspects keep the whole space.
					width = height * mVideoWidth / mVideoHeight;
				}
			} else if (mMode == MODE_FIT_WIDTH) {
				// A 640x360 video in 1000x400 gets a height of 562, taller than the 400 offered.
				height = width * mVideoHeight / mVideoWidth;
			}
		}
		setMeasuredDimension(width, height);
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mCurrentState = STATE_PREPARED;
			// A size of 0 here leaves onMeasure on the whole space until onVideoSizeChanged brings
			// a real size.
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			requestLayout();
			// A seek or start asked for while preparing is applied now, before the listener
			// hears of it, so it sees the player as it will be.
			if (mSeekWhenPrepared != 0) {
				// seekTo now finds the player PREPARED, so it seeks at once and clears
				// mSeekWhenPrepared.
				seekTo(mSeekWhenPrepared);
			}
			if (mTargetState == STATE_PLAYING) {
				start();
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared();
			}
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = width;
			mVideoHeight = height;
			requestLayout();
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mCurrentBufferPercentage = percent;
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(percent);
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false makes MediaPlayer go on to its completion listener, and none is set
			// here.
			return reportError(what, extra);
		}
	};

	/**
	 * Moves to the error state and passes the error to the listener.
	 * @return the listener's answer, or <code>false</code> without a listener
	 */
	private boolean reportError(int what, int extra) {
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		return mOnErrorListener != null && mOnErrorListener.onError(what, extra);
	}

	// MediaPlayerControl interface
	public void pause() {
		if (isInPlaybackState()) {
			// A player that is prepared but not playing keeps its state; only the target changes.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mCurrentState = STATE_PAUSED;
			}
		}
		mTargetState = STATE_PAUSED;
	}
	/**
	 * The duration is cached once positive. Outside the playback state it is reset to -1, so it is
	 * fetched again next time.
	 */
	public int getDuration() {
		if (isInPlaybackState()) {
			if (mDuration > 0) {
				return mDuration;
			}
			// A stream that reports 0 or less is not cached, so each call asks the player again.
			mDuration = mMediaPlayer.getDuration();
			return mDuration;
		}
		mDuration = -1;
		return mDuration;
	}
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	/**
	 * Outside the playback state, the position is only recorded.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			// Cleared so that reopening after the surface returns does not jump back to an older
			// requested position.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}
	public int getBufferPercentage() {
		if (mMediaPlayer != null) {
			// The percent of the current player only; 0 when there is none.
			return mCurrentBufferPercentage;
		}
		return 0;
	}
	public boolean canPause() {
		// True even while preparing, though pause then only records the target.
		return mMediaPlayer != null;
	}
	/**
	 * Only a video with a known length (not a live stream) can seek.
	 */
	public boolean canSeekBackward() {
		return getDuration() > 0;
	}

	public boolean canSeekForward() {
		return getDuration() > 0;
	}

	/**
	 * Returns true if the player exists and state is not error, idle or preparing
	 */
	private boolean isInPlaybackState() {
		return (mMediaPlayer != null &&
				mCurrentState != STATE_ERROR &&
				mCurrentState != STATE_IDLE &&
				mCurrentState != STATE_PREPARING);
	}

	private void openVideo() {
		// Called from setVideoURI and from surfaceCreated; whichever of the two comes second does
		// the work.
		if (mUri == null || mSurfaceHolder == null) {
			return;
		}

		// Asks music playback listening for this action to pause, so its audio does not overlap
		// the video.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		getContext().sendBroadcast(i);

		// Each URI and each new surface gets a fresh player; the target state is kept.
		release(false);
		// Reset for each player so getDuration asks the new one instead of returning the length of
		// the last video.
		mDuration = -1;
		mCurrentBufferPercentage = 0;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		try {
			mMediaPlayer.setDataSource(getContext(), mUri);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			// Preparation runs in the background, and the result comes later through the prepared
			// or error listener set above.
			mMediaPlayer.prepareAsync();
			// Stays PREPARING until onPrepared sets PREPARED, so start and seekTo only record
			// their requests until then.
			mCurrentState = STATE_PREPARING;
		} catch (IOException ex) {
			// The player created above stays assigned, and isInPlaybackState is false in the error
			// state until the next release frees it.
			onOpenFailed(ex);
		} catch (IllegalArgumentException ex) {
			onOpenFailed(ex);
		}
	}

	/**
	 * A stream that cannot be opened is reported like any other player error.
	 */
	private void onOpenFailed(Exception ex) {
		MemLog.e("ctv", "StreamVideoView: unable to open " + mUri, ex);
		// The return value is ignored; without a listener the failure is only logged.
		reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
	}

	private void release(boolean cleartargetstate) {
		// Afterwards the player is null, so isInPlaybackState is false. Passing false keeps
		// mTargetState.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState  = STATE_IDLE;
			}
		}
	}
}
