/*
 * Acts as an uncaught-exception handler that, on a crash, gathers the tail of logcat plus the
 * MemLog text, wraps them with the CrashReportSettings values in an XML issue and posts it through
 * HttpIssuePoster. It then passes the exception on to the wrapped handler. The static settings are
 * read only at crash time, so they need to be set before a crash, or string concatenation writes
 * "null" into the XML.
 */
package com.evnezo.crashreporter;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	public static final String LOG_TAG = "Crash!";

	public static class CrashReportSettings {
		public static int MAX_LOG_LINES = 150;
		public static String trackerId = "4";

		public static String projectId;
		public static String priorityId;
		public static String deviceInfo;
		public static String deviceUid;
		public static String appBuild;
	}

	private final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	/**
	 * Text of the last reported exception and thread, used to skip repeat reports.
	 */
	private String prevException = "", prevThread = "";

	public void uncaughtException(Thread t, Throwable e) {
		MemLog.e(LOG_TAG, "Caught " + e.toString() + " in " + t.toString(), e);
		// A report is sent only when both the exception text and the thread text differ, ignoring
		// case, from the last report; a repeat of either one suppresses it.
		if (! e.toString().equalsIgnoreCase(prevException) && ! t.toString().equalsIgnoreCase(prevThread)) {
			prevException = e.toString();
			prevThread = t.toString();
			try {
				StringBuilder sb = collectLog();
				String projectId = CrashReportSettings.projectId;
				// Appends the first app stack frame found in the log, so the subject names where
				// the crash arose.
				String subject = e.toString()+getCause(sb);
				String xml = "<issue><project_id>" + projectId + "</project_id><subject>" + escapeXml(subject) + "</subject>" +
						"<tracker_id>" + CrashReportSettings.trackerId + "</tracker_id>" +
						"<priority_id>" + CrashReportSettings.priorityId + "</priority_id>" +
						"<custom_field_values>" +
						"<1>" + CrashReportSettings.deviceInfo + "</1>" +
						"<2>" + CrashReportSettings.deviceUid + "</2>" +
						"<3>" + CrashReportSettings.appBuild + "</3>" +
						"<4>" + android.os.Build.VERSION.RELEASE + "</4>" +
						"</custom_field_values>" +
						"<description><![CDATA[" + sb.toString().replaceAll("]]>", "]]]]><![CDATA[>") + "]]></description></issue>";
				HttpIssuePoster.post("https://tracker.example/issues.xml", xml);
			} catch (Exception ignore) {
			}
		}
		// Runs even when the report failed or was skipped, because any exception while reporting
		// is swallowed above.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, e);
		}
	}

	// Escapes markup characters so the text can be embedded in an XML element.
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Returns the first log line that points into the app's own code, prefixed with a space.
	private String getCause(StringBuilder sb) {
		int begin = sb.indexOf("at com.evnezo");
		int end = sb.indexOf("\n", begin);
		String res = begin == -1 ? "" : ' '+sb.substring(begin, end);
		return res;
	}

	protected StringBuilder collectLog(){
		StringBuilder log = new StringBuilder();

		final String LINE_SEPARATOR = "\n";
		Process p = null;
		BufferedReader bufferedReader;
		LinkedList<String> tailLines = new LinkedList<String>();
		try {
			ArrayList<String> command = new ArrayList<String>();
			command.add("logcat");
			command.add("-d");
			p = Runtime.getRuntime().exec(command.toArray(new String[]{}));
			bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Keep only the tail of the logcat output
				if (tailLines.size() > CrashReportSettings.MAX_LOG_LINES) {
					tailLines.remove();
				}
				tailLines.add(line);
			}
			for (String msg : tailLines) {
				log.append(msg);
				log.append(LINE_SEPARATOR);
			}
			bufferedReader.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Collect Log failed", e);
		} finally {
			// Ends logcat if it still runs and closes its streams, the one the reader wraps too.
			if (p != null) {
				p.destroy();
			}
		}
		// The internal log is appended even when reading logcat failed.
		log.append("\n\n\nInternal log\n\n\n");
		log.append(MemLog.flushLog());
		return log;
	}
}
