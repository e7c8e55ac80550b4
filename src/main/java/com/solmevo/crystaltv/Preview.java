/*
 * Shows one channel as a card with its preview picture, logo, name and a play button. setChannel
 * binds a channel and posts updateValuesHandler so the cached values appear at once. startUpdates
 * hands the channel to a PreviewUpdater, whose downloads come back through
 * onUpdatedPreviewForChannel; that method keeps the bytes in mBytes and posts the same runnable to
 * decode and display them. Every view change goes through host.runOnUiThread, so no channel values
 * are shown until setHost has been called. stopUpdates, or binding another channel, cancels the
 * updater.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

public class Preview extends RelativeLayout implements PreviewUpdater.PreviewUpdaterListener {

	/**
	 * Zero is passed to setImageResource to leave the button empty; the other constants are
	 * drawable ids.
	 */
	public static final int BUTTON_NONE = 0;
	public static final int BUTTON_LOCK = R.drawable.lock;
	public static final int BUTTON_PLAY = R.drawable.play_norm;
	public static final int LOGO_STUB = R.drawable.default_logo;

	private Activity host = null;
	private Channel channel;
	/**
	 * Set by startUpdates only when a channel is bound; cleared by stopUpdates and by
	 * setChannel(null).
	 */
	public boolean active = false;
	private Bitmap mBitmap;
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	/**
	 * Given to the decoder as inTempStorage on every decode, so one 10,000-byte buffer is reused
	 * instead of a new one per frame.
	 */
	private byte[] decodingSharedStorage = new byte[10 * 1000];
	/**
	 * Latest downloaded bytes: written from the updater's callback, read by updateValuesHandler on
	 * the UI thread.
	 */
	private byte[] mBytes;
	private PreviewUpdater updater = null;

	/**
	 * Runs only through host.runOnUiThread, and does nothing once the card has no channel. The
	 * decoded bitmap replaces channel.cachedPreview even when it is null; without bytes for this
	 * channel the cached preview stays. A null preview shows no play button.
	 */
	private final Runnable updateValuesHandler = new Runnable() {
		public void run() {
			if (channel == null)
				return;
			Bitmap cachedPreview = channel.cachedPreview;

			opts.inTempStorage = decodingSharedStorage;
			Bitmap bmp = mBytes != null ? BitmapUtils.decodeBitmapFromBytearray(mBytes, opts) : cachedPreview;
			channel.cachedPreview = bmp;

			picture.setImageBitmap(channel.cachedPreview);
			if (channel.logo == null)
				logo.setImageResource(LOGO_STUB);
			else
				logo.setImageBitmap(channel.logo);
			if (channel.cachedPreview == null)
				button.setImageResource(BUTTON_NONE);
			else
				button.setImageResource(BUTTON_PLAY);
			label.setText(channel.name);
		}
	};
	final ImageView picture;
	final ImageView logo;
	final ImageView button;
	final TextView label;

	public Preview(Context context) {
		super(context);
		// Every constructor inflates the same layout into this view and looks up the four
		// children, so the layout has to contain all four ids.
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.preview, this, true);

		picture = (ImageView) findViewById(R.id.previewPicture);
		logo = (ImageView) findViewById(R.id.previewLogo);
		button = (ImageView) findViewById(R.id.previewButton);
		label = (TextView) findViewById(R.id.previewLabel);
	}
	
	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.preview, this, true);

		picture = (ImageView) findViewById(R.id.previewPicture);
		logo = (ImageView) findViewById(R.id.previewLogo);
		button = (ImageView) findViewById(R.id.previewButton);
		label = (TextView) findViewById(R.id.previewLabel);
	}
	
	public Preview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.preview, this, true);

		picture = (ImageView) findViewById(R.id.previewPicture);
		logo = (ImageView) findViewById(R.id.previewLogo);
		button = (ImageView) findViewById(R.id.previewButton);
		label = (TextView) findViewById(R.id.previewLabel);
	}

	public void setHost(Activity host) {
		this.host = host;
	}
	
	/**
	 * Without a channel this does nothing. The updater made by setChannel is reused, and
	 * startUpdatesForChannel cancels its earlier timer first, so a second call does not add a
	 * second timer.
	 */
	public void startUpdates() {
		if(channel != null) {
			MemLog.d(Settings.LOG_TAG, "Preview (" + channel.getId() + ") started");
			if (updater == null)
				updater = new PreviewUpdater();
			updater.startUpdatesForChannel(channel, this);
			active = true;
		}
	}
	
	public void stopUpdates() {
		if(channel != null) {
			MemLog.d(Settings.LOG_TAG, "Preview (" + channel.getId() + ") stopped");
		}
		if (updater != null)
			updater.cancelUpdates();
		active = false;
	}
	
	public Channel getChannel() {
		return channel;
	}

	/**
	 * Binding the same channel again is a no-op and leaves updates running. Switching creates an
	 * updater but does not start it, so startUpdates must follow.
	 */
	public void setChannel(Channel c) {
		if (channel != c) { // Устанавливаем канал, если он не такой же, как уже установлен
			if(updater != null)
				updater.cancelUpdates();
			channel = c;
			mBytes = null; // drops the old channel's preview bytes
			if(c == null) {
				active = false;
			} else {
				updater = new PreviewUpdater(); // FIXME При каждом переключении создавать нового апдейтера, наверное, не стоит
				if (host != null)
					host.runOnUiThread(updateValuesHandler); // чтобы значения по умолчанию были быстро отображены
			}
		}
	}
	
	@Override
	public void onUpdatedPreviewForChannel(byte[] bytes, String channelId) {
		// Bytes for any other channel id are dropped, e.g. a download that finishes after the card
		// was rebound.
		if (channel != null && channel.getId().equals(channelId) && bytes != null && host != null) {
			mBytes = bytes;
			host.runOnUiThread(updateValuesHandler);
		}
	}
}
