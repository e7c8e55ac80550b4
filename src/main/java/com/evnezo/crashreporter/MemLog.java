/*
 * Sends every log call on to android.util.Log and keeps a bounded queue of formatted lines, shared
 * by all threads, which flushLog hands out and empties. Each entry holds a time, a level letter,
 * the tag and the message, plus the stack trace when one is given. Debug calls are dropped
 * entirely unless setDebug(true) was called first, while the other levels are always kept.
 */
package com.evnezo.crashreporter;

import android.util.Log;

import com.solmevo.crystaltv.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Logs to android.util.Log and keeps the last Settings.MAX_CRASH_REPORT_LOG_SIZE lines in memory,
 * which CrashReporter appends to a report as the internal log.
 */
public class MemLog {

	/**
	 * Oldest entry at the head: keep removes from the head and adds at the tail. It is only
	 * touched under the class lock, which also covers timeFormat, since SimpleDateFormat is not
	 * thread-safe.
	 */
	private static final LinkedList<String> lines = new LinkedList<String>();
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Debug lines are logged only while this is set (in a debuggable build).
	 */
	private static volatile boolean debug = false;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void d(String tag, String msg) {
		if (!debug)
			return;
		Log.d(tag, msg);
		keep('D', tag, msg, null);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		keep('I', tag, msg, null);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		keep('W', tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
		keep('W', tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		keep('E', tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		keep('E', tag, msg, tr);
	}

	/**
	 * Returns the kept lines, oldest first, each ending with a line break, and starts afresh.
	 */
	public static synchronized String flushLog() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line);
		}
		// Clearing under the same lock as keep means a line logged at the same moment lands either
		// in this result or in the next one, never in both.
		lines.clear();
		return sb.toString();
	}

	// A throwable's stack trace is kept in the same line entry as its message.
	private static synchronized void keep(char level, String tag, String msg, Throwable tr) {
		StringBuilder sb = new StringBuilder();
		// After the time comes the level letter, a slash, the tag, a colon and a space, then the
		// message, e.g. "I/ctv: before the crash", which the crash test matches.
		sb.append(timeFormat.format(new Date())).append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
		if (tr != null)
			sb.append(Log.getStackTraceString(tr)).append('\n');
		// At the limit one entry is dropped before adding. With a limit of 3 and entries A, B, C,
		// adding D leaves B, C, D.
		if (lines.size() >= Settings.MAX_CRASH_REPORT_LOG_SIZE)
			lines.remove();
		lines.add(sb.toString());
	}
}
