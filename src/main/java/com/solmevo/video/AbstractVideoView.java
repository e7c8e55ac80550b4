package com.solmevo.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.MediaController;

/**
 * Base for a surface-backed video view that a MediaController can drive directly. Subclasses keep
 * mCurrentState and mTargetState in step with the player.
 */
public abstract class AbstractVideoView extends SurfaceView
implements MediaController.MediaPlayerControl {
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_FILL = 1;
	public static final int MODE_FIT_WIDTH = 2;
	
	protected static final int STATE_ERROR = -1;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PREPARING = 1;
	protected static final int STATE_PREPARED = 2;
	protected static final int STATE_PLAYING = 3;
	protected static final int STATE_PAUSED = 4;
	protected static final int STATE_PLAYBACK_COMPLETED = 5;
	protected static final int STATE_SUSPEND = 6;

	/**
	 * mCurrentState is where the player is now. mTargetState is what the caller last asked for, so
	 * a request made before preparation can still be honoured later.
	 */
	protected int mCurrentState = STATE_IDLE;
	protected int mTargetState = STATE_IDLE;
	protected OnErrorListener mOnErrorListener;
	protected OnBufferingUpdateListener mOnBufferingUpdateListener;
	protected OnPreparedListener mOnPreparedListener;
	/**
	 * volatile so a mode set on one thread is seen by whichever thread reads it while drawing,
	 * without locking.
	 */
	protected volatile int mMode = MODE_DEFAULT;
	
	public AbstractVideoView(Context context) {
		super(context);
	}

	public AbstractVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets scaling mode.
	 * @param m {@link #MODE_DEFAULT}, {@link #MODE_FILL} or {@link #MODE_FIT_WIDTH}
	 */
	public void setMode(int m){
		// Only the three MODE_ constants are accepted. Any other value throws and leaves the
		// current mode unchanged.
		if(m != MODE_FILL && m != MODE_DEFAULT && m != MODE_FIT_WIDTH) {
			throw new IllegalArgumentException("Wrong mode passed");
		}
		mMode = m;
	}
	/**
	 * Returns current scaling mode
	 */
	public int getMode() {
		return mMode;
	}
	/**
	 * Set listener for error processing
	 * @param l
	 */
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	/**
	 * Set buffering events listener
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}
	/**
	 * Set video prepared listener
	 */
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	/**
	 * Start playback
	 */
	public abstract void start();
	/**
	 * Playback stop routine. End all playback tasks and free all resources.
	 */
	public abstract void stopPlayback();
	public abstract void setVideoURI(Uri uri);
	/**
	 * No audio session of its own is exposed, so 0 is returned.
	 */
	public int getAudioSessionId() {
		return 0;
	}
	/**
	 * Listener for error processing
	 */
	public static interface OnErrorListener {
		/**
		 * Called for error processing. Method parameters doesn't have any fixed attributes (like signal) as they depends on player internals
		 * @param mediaError just type of error
		 * @param code error code
		 * @return <code>true</code> if error is processed, and <code>false</code> otherwise
		 */
		boolean onError(int mediaError, int code);
	}
	/**
	 * Listener for buffering events
	 */
	public static interface OnBufferingUpdateListener {
		/**
		 * Called on buffering progress
		 * @param percent percent of buffering
		 */
		void onBufferingUpdate(int percent);
	}
	/**
	 * Listener for playback preparation
	 */
	public static interface OnPreparedListener {
		/**
		 * Called on successful end of preparation, meaning that you can call {@link AbstractVideoView#start()}
		 */
		void onPrepared();
	}
}
