/*
 * Plays a video by driving a CrystalEngine and painting the frames it reports onto this
 * SurfaceView. openVideo runs only once both a URI is set and the surface exists. The engine then
 * calls back through the Delegate methods: setFrameSize allocates the RGB_565 bitmap,
 * onBufferUpdated draws it, and onPrepared applies any start or seek recorded earlier.
 * mCurrentState follows the engine while mTargetState holds what the caller asked for, so requests
 * made before preparation are replayed later. Destroying the surface stops and destroys the
 * engine, and the next surfaceCreated builds a new one.
 */
package com.solmevo.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

public class CrystalVideoView extends AbstractVideoView implements SurfaceHolder.Callback, CrystalEngine.Delegate{
	/**
	 * onError acts only on these two engine error codes and ignores any other code.
	 */
	private static final int GID_ICrystalMediaEvent_CantOpenFile = 441;
	private static final int GID_ICrystalMediaEvent_ConnectionClosed = 442;
	
	private SurfaceHolder mHolder;
	private CrystalEngine mNativeEngine;
	private Uri mUri;
	private int mDuration;
	private int mSeekWhenPrepared;  // recording the seek position while preparing
	private int mFrameWidth, mFrameHeight;
	private int mSurfaceWidth, mSurfaceHeight;
	
	private static final String LOG_TAG = "cvv";
	/**
	 * Holds the time of the last fps log and the number of frames drawn since then; doDraw logs
	 * once every 100 frames.
	 */
	private long start;
	private int fpsCounter;
	private Bitmap mBitmap;
	
	/**
	 * Both rectangles are reused by every doDraw call, so drawing a frame allocates no Rect.
	 */
	private Rect sourceRect = new Rect();
	private Rect targetRect = new Rect();
	public static int LOCK_BITMAP_FPOINTER;
	public static int UNLOCK_BITMAP_FPOINTER;
	private static Bitmap sNativeTestBitmap;
	/**
	 * Read from preferences when the engine is created and passed to its init; when true, doDraw
	 * always letterboxes the frame and mMode has no effect.
	 */
	private boolean mUseEngineResizer;
	static{
		// Froyo and later load one bitmap helper library and older releases load another; initIds
		// runs only after the chosen library is loaded.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
			System.loadLibrary("bitmapjni");
		} else {
			System.loadLibrary("bitmaphack");
		}
		
		initIds();
		sNativeTestBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
	public CrystalVideoView(Context context) {
		super(context);
		initVideoView();
	}
	public CrystalVideoView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initVideoView();
	}

	/**
	 * Registers for surface callbacks; nothing is opened until surfaceCreated arrives.
	 */
	private void initVideoView(){
		mHolder = getHolder();
		mHolder.addCallback(this);
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}
	@Override
	public void setVideoURI(Uri uri) {
        mUri = uri;
        // A new URI drops any seek still pending and the duration cached from the previous video.
        mSeekWhenPrepared = 0;
        mDuration = -1;
        openVideo();
	}
	/**
	 * Playback stop routine. Stops the crystal engine if it is running.
	 */
	public void stopPlayback(){
		// Unlike release, this keeps the engine, so a later setVideoURI reuses it.
		if (mNativeEngine != null) {
			mNativeEngine.stop();
			mCurrentState = STATE_IDLE;
			mTargetState  = STATE_IDLE;
		}
	}
	@Override
	public void start() {
		// Before preparation, only the target state is recorded. onPrepared and surfaceChanged call
		// start again while mTargetState is PLAYING.
		if (isInPlaybackState()) {
			mNativeEngine.play();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
	}
	private volatile boolean isSurfaceValid = false;

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		isSurfaceValid = true;
		mSurfaceWidth = surfaceHolder.getSurfaceFrame().right;
		mSurfaceHeight = surfaceHolder.getSurfaceFrame().bottom;
		// Opens the video if setVideoURI already ran; otherwise setVideoURI opens it once it is
		// called.
		openVideo();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		// Before the engine exists only the fields are updated, and openVideo later passes them to
		// init.
		if (mNativeEngine != null) {
			mNativeEngine.setScreenSize(w, h);
		}
		if (mTargetState == STATE_PLAYING){
			start();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared before release so that doDraw stops drawing to a surface that is going away.
		isSurfaceValid = false;
		release(true);
	}

	private void doDraw(int x, int y, int width, int height) {
		if (!isSurfaceValid) {
			return;
		}
		if(mBitmap==null){
			return;
		}
		Canvas c = mHolder.lockCanvas();
		if(c==null){
			return;
		}
		// Clears the whole surface to black so the letterbox bars show no stale pixels.
		c.drawRGB(0, 0, 0);
		
		// centre the frame keeping its aspect ratio
		if(mUseEngineResizer){
			// A frame wider than the surface gets the full width, with its height scaled and
			// centred vertically; otherwise it gets the full height, with its width scaled.
			// Example: a 640x480 frame on an 800x400 surface gives 640*400 < 800*480, so the width
			// is 400*640/480 = 533 and the offset is (800-533)/2 = 133, giving a target from 133,0
			// to 666,400.
			if(mFrameWidth * mSurfaceHeight > mSurfaceWidth * mFrameHeight) {
				int targetHeight = mSurfaceWidth * mFrameHeight / mFrameWidth;
				int vOffset = (mSurfaceHeight - targetHeight)/2;
				targetRect.set(0, vOffset, mSurfaceWidth, vOffset + targetHeight);
			} else {
				int targetWidth = mSurfaceHeight * mFrameWidth / mFrameHeight;
				int hOffset = (mSurfaceWidth - targetWidth)/2;
				targetRect.set(hOffset, 0, hOffset + targetWidth, mSurfaceHeight);
			}
			sourceRect.set(0, 0, mFrameWidth, mFrameHeight);
		}else if(mMode == MODE_FILL){
			sourceRect.set(0, 0, mFrameWidth, mFrameHeight);
			targetRect.set(0, 0, mSurfaceWidth, mSurfaceHeight);
		} else if (mMode == MODE_DEFAULT){
			if(mFrameWidth * mSurfaceHeight > mSurfaceWidth * mFrameHeight) {
				int targetHeight = mSurfaceWidth * mFrameHeight / mFrameWidth;
				int vOffset = (mSurfaceHeight - targetHeight)/2;
				targetRect.set(0, vOffset, mSurfaceWidth, vOffset + targetHeight);
			} else {
				int targetWidth = mSurfaceHeight * mFrameWidth / mFrameHeight;
				int hOffset = (mSurfaceWidth - targetWidth)/2;
				targetRect.set(hOffset, 0, hOffset + targetWidth, mSurfaceHeight);
			}
			sourceRect.set(0, 0, mFrameWidth, mFrameHeight);
		} else if (mMode == MODE_FIT_WIDTH){
			// Crops the top and bottom of the frame so its width fills the surface. Example: a
			// 640x480 frame on an 800x400 surface gives a source height of 400*640/800 = 320 and
			// an offset of (480-320)/2 = 80, so rows 80 to 400 are stretched over the whole
			// surface.
			int sourceHeight = mSurfaceHeight*mFrameWidth/mSurfaceWidth;
			int offset = (mFrameHeight - sourceHeight)/2;
			sourceRect.set(0, offset, mFrameWidth, offset + sourceHeight);
			targetRect.set(0, 0, mSurfaceWidth, mSurfaceHeight);
		}

		c.drawBitmap(mBitmap, sourceRect, targetRect, null);
		mHolder.unlockCanvasAndPost(c);
		fpsCounter++;
		// 100 frames over (now-start) milliseconds gives 100000/(now-start) frames per second.
		if(fpsCounter == 100){
			long now = System.currentTimeMillis();
			Log.d(LOG_TAG, "fps: " + 100000f/(now-start));
			start = now;
			fpsCounter = 0;
		}
	}


	/**
	 * Called with the frame size; recreates the bitmap when the size changes
	 */
	@Override
	public void setFrameSize(int w, int h) {
		// A repeated size keeps the existing bitmap; a new size recycles the old one before
		// allocating the replacement.
		if(w!=mFrameWidth || h!=mFrameHeight){
			mFrameWidth = w;
			mFrameHeight = h;
			if(mBitmap!=null){
				mBitmap.recycle();
				Log.d(LOG_TAG, "Bitmap recycled");
			}
			mBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.RGB_565);
		}
	}
	/**
	 * Called on new frame received
	 */
	@Override
	public void onBufferUpdated() {
		doDraw(0,0,mFrameWidth,mFrameHeight);
	}
	@Override
	public void onError(int code) {
		if(code==GID_ICrystalMediaEvent_CantOpenFile || code==GID_ICrystalMediaEvent_ConnectionClosed){
			// The listener receives 100 as the error type, and a true return suppresses the
			// dialog.
			if(mOnErrorListener!=null && mOnErrorListener.onError(100, code)){
					// we have error listener and it processed this codes, so we don't have to show any message
			} else {
				String errorDescription = "Failed to play this video";
				// No dialog is shown while the view has no window token, that is, while it is not
				// attached to a window.
				if(getWindowToken()!=null){
					new AlertDialog.Builder(getContext())
					.setTitle("CrystalVideoView error")
					.setMessage(errorDescription)
					.setPositiveButton("Give up", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.setCancelable(false)
					.show();
				}
			}
		}
	}
	@Override
	public void onBufferingUpdate(int percentage) {
		if(mOnBufferingUpdateListener!=null){
			mOnBufferingUpdateListener.onBufferingUpdate(percentage);
		}
	}
	@Override
	public void onPrepared() {
		// The seek is applied before start, so playback begins at the recorded position.
		mCurrentState = STATE_PREPARED;
		// A seek or start asked for while preparing is applied now.
		if (mSeekWhenPrepared != 0) {
			seekTo(mSeekWhenPrepared);
		}
		if (mTargetState == STATE_PLAYING) {
			start();
		}
		if(mOnPreparedListener!=null){
			mOnPreparedListener.onPrepared();
		}
	}
	@Override
	public int getLockBitmapFPointer() {
        return LOCK_BITMAP_FPOINTER;
    }
	@Override
    public int getUnlockBitmapFPointer() {
    
        return UNLOCK_BITMAP_FPOINTER;
    }
	@Override
    public Bitmap getBitmap() {
    	return mBitmap;
    }
	
	// MediaPlayerControl interface
	public void pause() {
		if (isInPlaybackState()) {
			// Only a playing engine is paused, but the target state is recorded either way, so
			// onPrepared and surfaceChanged won't restart playback.
			if (mNativeEngine.isPlaying()) {
				mNativeEngine.pause();
				mCurrentState = STATE_PAUSED;
			}
		}
		mTargetState = STATE_PAUSED;
	}
	public int getDuration() {
		if (isInPlaybackState()) {
			// A positive duration is cached; zero or less is queried again on the next call.
			// Outside playback states the cache resets to -1.
			if (mDuration > 0) {
				return mDuration;
			}
			mDuration = mNativeEngine.getDuration();
			return mDuration;
		}
		mDuration = -1;
		return mDuration;
	}
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mNativeEngine.getCurrentPosition();
		}
		return 0;
	}
	/**
	 * Before preparation the position is stored and onPrepared seeks to it; 0 means no pending
	 * seek, so a seek to 0 while preparing is not replayed.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mNativeEngine.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}
	public boolean isPlaying() {
		return isInPlaybackState() && mCurrentState == STATE_PLAYING;
	}
	public int getBufferPercentage() {
		if (mNativeEngine != null) {
			return mNativeEngine.getBufferPercentage();
		}
		return 0;
	}
	public boolean canPause() {
		if (mNativeEngine != null){
			return mNativeEngine.canPause();
		} else{
			return false;
		}
	}
	public boolean canSeekBackward() {
		if (mNativeEngine != null){
			return mNativeEngine.canSeekBackward();
		} else{
			return false;
		}
	}

	public boolean canSeekForward() {
		if (mNativeEngine != null){
			return mNativeEngine.canSeekForward();
		} else{
			return false;
		}
	}
	
    /**
     * Returns true if the engine exists and state is not error, idle or preparing
     */
    public boolean isInPlaybackState() {
        return (mNativeEngine != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }
    
	private void openVideo() {
		if (mUri == null || !isSurfaceValid) {
			return;
		}

		// Broadcasts a pause command to the music service before opening the video.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");		
		getContext().sendBroadcast(i);
		
		// The engine is created once per surface lifetime and reused by later setVideoURI calls.
		if(mNativeEngine==null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			mNativeEngine = new CrystalEngine();
			mUseEngineResizer = prefs.getBoolean("prefsUseCrystalEngineResize", true);
			mNativeEngine.init(this, mSurfaceWidth, mSurfaceHeight,mUseEngineResizer);
		}
		mNativeEngine.setURL(mUri.toString());
		// Stays PREPARING until onPrepared sets PREPARED, so start and seekTo only record their
		// requests until then. Set before play: onPrepared may come at once on the engine's thread.
		mCurrentState = STATE_PREPARING;
		mNativeEngine.play();
    }
	
	/**
	 * Stops, then destroys and drops the engine, so the next openVideo creates a fresh one.
	 */
	private void release(boolean cleartargetstate) {
        if (mNativeEngine != null) {
        	mNativeEngine.stop();
        	mNativeEngine.destroy();
            mNativeEngine = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState  = STATE_IDLE;
            }
        }
    }
	
	private native static void initIds();

	public native static boolean isJniHackWorking();
	
	
}
