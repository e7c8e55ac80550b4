/*
 * Runs a throwing thread from CrashReportingThreadFactory against a local HTTP server that takes
 * the issue posts on port 443. It checks that exactly one XML issue is posted, with the exception
 * as subject and the MemLog lines as internal log, and that the process-wide default handler still
 * sees the exception once. It then calls the reporter directly with that exception and expects no
 * second post.
 */
package com.evnezo.crashreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevo.http.HttpDataFetcher;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 13: a crash on a reporting thread posts one report with the internal log, then the default handler runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashIsPostedOnceWithInternalLog() throws Exception {
		List<String> posts = new CopyOnWriteArrayList<>();
		// Port 443 matches the https scheme registered below, so requests the client makes over
		// https reach this server.
		HttpServer tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		tracker.createContext("/issues.xml", x -> {
			posts.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			// Status 201 with length -1 sends no body, and HttpIssuePoster accepts any 2xx.
			x.sendResponseHeaders(201, -1);
			x.close();
		});
		tracker.start();
		// No certificate here is trusted by the client: the test's tracker takes the https requests in plain text.
		HttpDataFetcher.httpclient.getConnectionManager().getSchemeRegistry().register(
				new Scheme("https", PlainSocketFactory.getSocketFactory(), 443));
		List<Throwable> defaults = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Collects what reaches the default handler, which is where the wrapped thread-group
		// handler passes the exception.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> defaults.add(e));
		try {
			MemLog.i("ctv", "before the crash");
			// The runnable throws at once, so the thread ends through its uncaught-exception
			// handler.
			Thread t = new CrashReportingThreadFactory().newThread(() -> { throw new IllegalStateException("boom"); });
			Thread.UncaughtExceptionHandler reporter = t.getUncaughtExceptionHandler();
			t.start();
			// The handler runs on the dying thread, so join also waits for it, and the counts
			// below are final.
			t.join();
			assertEquals(1, posts.size());
			assertEquals(1, defaults.size());
			String xml = posts.get(0);
			assertTrue(xml, xml.startsWith("<issue><project_id>20</project_id><subject>java.lang.IllegalStateException: boom"));
			// (?s) lets .* cross line breaks. The line logged before the crash must appear before
			// the crash entry logged under the tag Crash!.
			assertTrue(xml, xml.matches("(?s).*Internal log.*I/ctv: before the crash\n.*E/Crash!: Caught java.lang.IllegalStateException: boom.*"));

			// Feeding the same Throwable back must not post again; only the default handler's
			// count goes up.
			reporter.uncaughtException(t, defaults.get(0));
			assertEquals(1, posts.size());
			assertEquals(2, defaults.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
			tracker.stop(0);
		}
	}
}
