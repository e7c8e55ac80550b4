/*
 * Binds Java to a native video engine: the constructor loads the engine library, and the native
 * methods set it up, give it a URL, control playback and query its state. The engine reports back
 * through a Delegate, which also supplies the bitmap it renders into and function pointers for
 * locking and unlocking that bitmap.
 */
package com.solmevo.video;

import android.graphics.Bitmap;

public class CrystalEngine{
	static boolean mEngineDLLLoaded = false;
	private int mNativeHandler;
	private int mLauncher;
	
	public CrystalEngine(){
		// The static flag skips loading the library for instances created after the first one.
		if(!mEngineDLLLoaded){
			System.loadLibrary("CrystalTVAndroid");
			mEngineDLLLoaded = true;
		}
	}

	public static interface Delegate{
		void setFrameSize(int w,int h);
		void onBufferingUpdate(int percent);
		void onBufferUpdated();
		void onError(int reasonCode);
		void onPrepared();
		Bitmap getBitmap();
		/**
		 * @return pointer to function to lock bitmap.
		 */
		int getLockBitmapFPointer();
		/**
		 * @return pointer to function to unlock bitmap.
		 */
		int getUnlockBitmapFPointer();
	};
	native void init(Delegate delegate, int scrWidth, int scrHeight,boolean resize);
	native void destroy();
	native void play();
	native void setURL(String url);
	public native int getBufferPercentage();
	public native boolean canPause();
	public native boolean canSeekBackward();
	public native boolean canSeekForward();
	public native int getCurrentPosition();
	public native int getDuration();
	public native void seekTo(int pos);
	public native boolean isPlaying();
	public native void setScreenSize(int w,int h);
	public native void pause();
	native void stop();
	
	
}
