/*
 * Holds one channel's URLs, access actions and guide, and loads its logo bitmap through a PNG file
 * in the app cache directory. initLogo decodes the cached file when it can, otherwise it asks
 * updateLogo to download. Both routes end in consume, which writes the cache, decodes the bitmap,
 * stamps lastLogoUpdateMillis and notifies the ready listener.
 */
package com.solmevo.crystaltv;

import android.content.Context;
import android.graphics.Bitmap;

import com.solmevo.http.DownloadAndConsumeTask;
import com.solmevo.http.HttpDataFetcher;
import com.solmevo.http.IConsumer;
import com.evnezo.crashreporter.MemLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class Channel implements IConsumer {
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used both as the download interval and as the
	 * cache file's age limit.
	 */
	private static final long MILLIS_IN_DAY = 86400000l;
	public final HashMap<String,AbstractAction> actions;
	public final String streamUrl;
	public final String logoUrl;
	public final String previewUrl;
	public final String guideUrl;
	public final String cast;
	public Bitmap cachedPreview;
	public Guide guide;
	public Bitmap logo;
	/**
	 * Starts at 0, so the first updateLogo call always downloads, since now minus 0 is far more
	 * than a day.
	 */
	public long lastLogoUpdateMillis = 0;
	private final String id, pkg;
	public final String name;
	private final Context context;
	private int logoRetryCount = 0;

	private ChannelReadyListener readyListener;
	public Channel(Context ctx, 
				   String id,
				   String pkg,
				   String name,
				   HashMap<String,AbstractAction> actions,
				   String streamUrl,
				   String logoUrl,
				   String previewUrl,
				   String guideUrl,
				   String cast,
				   ChannelReadyListener readyListener) {
		this.actions = actions;
		this.context = ctx;
		this.id = id;
		this.pkg = pkg;
		this.readyListener = readyListener;
		this.name = name;
		this.streamUrl = streamUrl;
		MemLog.d("ctv", 
				String.format("Channel(%s): Stream url: %s", id, this.streamUrl));
		this.logoUrl = logoUrl;
		this.previewUrl = previewUrl;
		this.guideUrl = guideUrl;
		this.cast = cast;
	}

	public String getPackage() {
		return this.pkg;
	}

	public boolean isVoD() {
		return this.cast!=null&&this.cast.length()!=0;
	}

	public void initLogo() {
		if (this.logo == null) {
			String logoName = "logo_"+this.id+".png";
			final File cachedLogo = new File(context.getCacheDir(), logoName);
			// A missing or unreadable cache file falls back to the network; a read failure is only
			// logged and leaves logo null.
			if (!cachedLogo.exists()|| !cachedLogo.canRead()) {
				updateLogo();
			} else {
				try {
					FileInputStream cacheStream = new FileInputStream(cachedLogo);
					final byte[] bytearray = HttpDataFetcher.readStream(cacheStream);
					cacheStream.close();
					// Cached bytes go through consume too, which sets lastLogoUpdateMillis to now,
					// so updateLogo won't download for another day.
					consume(bytearray);
				} catch (IOException e) {
					MemLog.w("ctv", 
							String.format("Channel(%s): initLogo(): cache reading failed %s", 
							this.id, e.toString()));
				}
			}
		}
	}

	public void updateLogo() {
		final long now = System.currentTimeMillis();
		// A failed download never sets the stamp, so retries from consume still pass this check.
		if ((now - this.lastLogoUpdateMillis)>MILLIS_IN_DAY) {
			DownloaderExecutor.download(new DownloadAndConsumeTask(this.logoUrl, this));
		}
	}

	public void initGuide()
	{
		this.guide = new Guide(context, guideUrl, getId());
	}

	public void uncacheIcon( ) {
		String logoName = "logo_"+this.id+".png";
		final File cachedLogo = new File(context.getCacheDir(), logoName);
		if (cachedLogo.exists() && cachedLogo.canWrite()) cachedLogo.delete();
	}

	@Override
	public void consume(final Object data) {
		if (data!=null) {
			// Non-null data must be a byte array; an empty array neither caches nor changes the
			// logo but still notifies the listener.
			final byte[] logoBytes = (byte[])data;
			if (logoBytes.length>0) {
				final String logoName = "logo_"+this.id+".png";
				final File cachedLogo = new File(context.getCacheDir(), logoName);
				try {
					// The file is written only when it exists and is over a day old, or when
					// createNewFile creates it now; a younger file keeps its contents.
					if (((cachedLogo.exists()&&
						 (cachedLogo.lastModified()<(System.currentTimeMillis()-MILLIS_IN_DAY)))
						 ||
						 cachedLogo.createNewFile())
						&&cachedLogo.canWrite())
					{
						FileOutputStream cacheStream =
								new FileOutputStream(cachedLogo);
						try {
							cacheStream.write(logoBytes);
						} finally {
							cacheStream.close();
						}
					}
				} catch (IOException e) {
					// A partly written cache file would be read at the next start
					cachedLogo.delete();
					MemLog.w("ctv", 
							String.format(
								"Channel(%s): consume(): cache writing failed %s", 
								this.id, e.toString()));
				}
				// Decoding uses the bytes in memory, so the logo is set even when caching failed.
				this.logo = BitmapUtils.decodeBitmapFromBytearray(logoBytes);
				this.lastLogoUpdateMillis = System.currentTimeMillis();
			}
		} else {
			// retry 3 times on error if needed
			if (logoRetryCount<Settings.MAX_DOWNLOAD_RETRY_COUNT) {
				// The counter is never reset, so the limit covers failures over this channel's
				// whole life.
				logoRetryCount++;
				updateLogo();
			}
		}

		// Reached on every path, including empty data and exhausted retries, so the listener hears
		// of failures as well.
		readyListener.onChannelLogoReady();
	}

	public String getId() {
		return this.id;
	}

	public boolean accessGranted() {
		// Access is granted only when no actions are attached.
		return actions.isEmpty();
	}

	public interface ChannelReadyListener {
		public void onChannelLogoReady();
	}

	public void setListener(ChannelReadyListener listener) {
		this.readyListener = listener;
	}
}
