/*
 * Downloads one channel's preview on a timer and passes the bytes to a listener.
 * startUpdatesForChannel cancels any earlier timer and download, then schedules tickHandler after
 * 1 ms and every TIMEOUT_THUMBNAIL_UPDATE ms (6 s). Each tick while the app is visible submits a
 * download whose bytes return through consume. cancelUpdates clears channel and listener and sets
 * cancelled, so results arriving later are ignored.
 */
package com.solmevo.crystaltv;

import com.solmevo.http.DownloadAndConsumeTask;
import com.solmevo.http.IConsumer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Вспомогательный класс, закачивающий превью
 */
public class PreviewUpdater implements IConsumer {
	private Channel channel;
	private PreviewUpdaterListener listener;
	/**
	 * Volatile because consume runs on a download thread while cancelUpdates can run on another.
	 */
	private volatile boolean cancelled = false;
	Future<?> tickerTask;
	private Future<?> downloadingResult;

	private final Runnable tickHandler = new Runnable() {
		public void run() {
			// While the app is hidden the download is skipped, but the timer keeps running.
			if(ApplicationInfo.getInstance().isAppVisible()) {
				downloadPreview();
			}
		}
	};

	/**
	 * Запускает периодическое обновление превью для канала.
	 */
	public void startUpdatesForChannel(Channel channel, PreviewUpdaterListener l) {
		listener = l;
		if (channel != null) {
			// Reset so an updater restarted after cancelUpdates accepts results again.
			cancelled = false;
			this.channel = channel;
			if (tickerTask != null) {
				tickerTask.cancel(true);
			}
			if (downloadingResult != null)
				downloadingResult.cancel(true);
			tickerTask = AndroidTVApplication.scheduler.scheduleAtFixedRate(tickHandler, 1, Settings.TIMEOUT_THUMBNAIL_UPDATE, TimeUnit.MILLISECONDS);
		}
	}

	private void downloadPreview() {
		downloadingResult = DownloaderExecutor.download(new DownloadAndConsumeTask(channel.previewUrl, this));
	}

	public void cancelUpdates() {
		listener = null;
		cancelled = true;
		channel = null;
		if (tickerTask != null) {
			tickerTask.cancel(true);
		}
		if (downloadingResult != null)
			downloadingResult.cancel(true);
	}

	@Override
	public void consume(Object data) {
		if (!cancelled && data != null) {
			byte[] bytearray = (byte[]) data;
			// Read once: cancelUpdates may clear the fields meanwhile on another thread.
			Channel channel = this.channel;
			PreviewUpdaterListener listener = this.listener;
			if (channel != null && listener != null) {
				listener.onUpdatedPreviewForChannel(bytearray, channel.getId());
			}
		}
	}

	public interface PreviewUpdaterListener {
		/** Вызывается, когда получено новое превью для канала */
		void onUpdatedPreviewForChannel(byte[] bytarray, String channelId);
	}
}
