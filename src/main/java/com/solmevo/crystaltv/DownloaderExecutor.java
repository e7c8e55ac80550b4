/*
 * Shares one fixed-size thread pool, created lazily by getInstance, among all downloads. Its
 * threads come from CrashReportingThreadFactory, so an exception escaping a download is reported.
 */
package com.solmevo.crystaltv;

import com.evnezo.crashreporter.CrashReportingThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs every download off the UI thread. After shutdown() the next use creates a fresh executor,
 * so the application can be started again in the same process.
 */
public class DownloaderExecutor {

	private static DownloaderExecutor instance;

	/**
	 * Pool size is Settings.DOWNLOAD_THREADS_COUNT; further tasks wait in the pool's unbounded
	 * queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(Settings.DOWNLOAD_THREADS_COUNT,
			new CrashReportingThreadFactory());

	public static synchronized DownloaderExecutor getInstance() {
		if (instance == null)
			instance = new DownloaderExecutor();
		return instance;
	}

	/**
	 * Queues the task; the returned Future can cancel it.
	 */
	public static Future<?> download(Runnable task) {
		return getInstance().executor.submit(task);
	}

	/**
	 * Drops the queued downloads, interrupts the running ones and lets the next getInstance()
	 * create a new executor.
	 */
	public void shutdown() {
		synchronized (DownloaderExecutor.class) {
			// The check leaves a newer instance in place when an old one is shut down late or
			// twice.
			if (instance == this)
				instance = null;
		}
		// Called outside the lock. Any task submitted to this executor afterwards is rejected with
		// RejectedExecutionException.
		executor.shutdownNow();
	}
}
