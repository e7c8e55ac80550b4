/*
 * Builds each thread through the executors' default factory, then replaces its uncaught-exception
 * handler with a CrashReporter that is handed the handler the thread already had.
 */
package com.evnezo.crashreporter;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes threads whose uncaught exceptions are reported by a CrashReporter wrapping the thread's
 * default handler.
 */
public class CrashReportingThreadFactory implements ThreadFactory {

	/**
	 * Executors.defaultThreadFactory gives non-daemon threads of normal priority in the group of
	 * the thread that created this factory.
	 */
	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

	public Thread newThread(Runnable r) {
		Thread t = defaultFactory.newThread(r);
		// A fresh thread has no handler of its own, so getUncaughtExceptionHandler returns its
		// ThreadGroup, which passes an exception on to the process-wide default handler; that is
		// what CrashReporter wraps.
		t.setUncaughtExceptionHandler(new CrashReporter(t.getUncaughtExceptionHandler()));
		return t;
	}
}
