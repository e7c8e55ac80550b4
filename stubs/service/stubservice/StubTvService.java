/*
 * Stand-in for the TV service: the stub TV service. Own code, written from what the app asks for
 * and reads (Playlist, Channel, Guide, Base, PaymentCodeRegistrator, Utils, the SmartChoice
 * classes). A small HTTP server on 127.0.0.1:80, reached through the service names that
 * stubs/hosts maps to 127.0.0.1. It serves:
 *   /tv/playlist.xml       the playlist (whatever the query), from stubservice/playlist.xml
 *   /tv/about.xml          the "about" SmartChoice script, stubservice/about.xml
 *   /tv/logo/ID.png        a channel logo: a disc in the channel's colour, made here
 *   /tv/preview/ID.png     a channel preview: a frame in the channel's colour, made here
 *   /tv/program2/ID.db     a channel guide: a SQLite database with a programs table, built here
 *                          from stubservice/schedule.txt around the current time
 *   /registercode          code registration, a licence check: always refused (login code -65)
 * Anything else gets 404 with a short error page. The tests and the start (StartApp) run it in-process.
 */
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubTvService {

	/** The version the app is built with (its versionCode): by default no update is offered. */
	public static final int APP_VERSION = 270;

	private static final int[] COLOURS = {0x1565C0, 0x2E7D32, 0x6A1B9A, 0xC62828, 0xEF6C00, 0x00838F};
	private static final Pattern SCRIPT = Pattern.compile("\\{script:([a-z-]+)\\}");
	private static final Pattern IMAGE = Pattern.compile("/tv/(logo|preview)/(\\w+)\\.png");
	private static final Pattern GUIDE = Pattern.compile("/tv/program2/(\\w+)\\.db");

	/*
	 * State lives in the system properties, so that every class loader (each Robolectric sandbox
	 * loads this class anew) sees the one server and its settings.
	 */
	private static final Map<String, Object> STATE = shared();

	private StubTvService() {
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> shared() {
		synchronized (System.getProperties()) {
			Object state = System.getProperties().get("stubservice.state");
			if (state == null) {
				Map<String, Object> fresh = new ConcurrentHashMap<String, Object>();
				fresh.put("counts", new ConcurrentHashMap<String, AtomicInteger>());
				fresh.put("queries", new ConcurrentHashMap<String, String>());
				fresh.put("offered", APP_VERSION);
				fresh.put("required", 1);
				System.getProperties().put("stubservice.state", fresh);
				state = fresh;
			}
			return (Map<String, Object>) state;
		}
	}

	/** Starts the service on 127.0.0.1:80; does nothing when it already runs. */
	public static void start() throws IOException {
		synchronized (STATE) {
			if (STATE.containsKey("server"))
				return;
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-tv-service");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(executor);
			server.createContext("/", StubTvService::handle);
			server.start();
			STATE.put("server", server);
			STATE.put("executor", executor);
		}
	}

	public static void stop() {
		synchronized (STATE) {
			HttpServer server = (HttpServer) STATE.remove("server");
			if (server != null)
				server.stop(0);
			ExecutorService executor = (ExecutorService) STATE.remove("executor");
			if (executor != null)
				executor.shutdownNow();
		}
	}

	/** Back to the default playlist and versions; request counts and queries cleared. */
	public static void reset() {
		STATE.put("offered", APP_VERSION);
		STATE.put("required", 1);
		STATE.remove("playlist");
		counts().clear();
		queries().clear();
	}

	/**
	 * Versions the playlist announces: player version (offered) and required version. The app
	 * (versionCode 270) offers an update when required <= 270 < offered, requires one when
	 * 270 < required.
	 */
	public static void setVersions(int offered, int required) {
		STATE.put("offered", offered);
		STATE.put("required", required);
	}

	/** Serves this text as the playlist from now on (its first line is dropped by the app). */
	public static void setPlaylist(String xml) {
		STATE.put("playlist", xml);
	}

	/** The playlist as it is served now. */
	public static String playlist() throws IOException {
		String override = (String) STATE.get("playlist");
		if (override != null)
			return override;
		String xml = resource("playlist.xml")
				.replace("{offered}", String.valueOf(STATE.get("offered")))
				.replace("{required}", String.valueOf(STATE.get("required")));
		StringBuffer out = new StringBuffer();
		Matcher m = SCRIPT.matcher(xml);
		while (m.find()) {
			String script = resource(m.group(1) + ".xml");
			// The script's own XML declaration cannot stand inside the playlist.
			m.appendReplacement(out, Matcher.quoteReplacement(script.substring(script.indexOf('\n') + 1)));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** How many times a path (without the query) was asked, e.g. "/tv/playlist.xml". */
	public static int requests(String path) {
		AtomicInteger n = counts().get(path);
		return n == null ? 0 : n.get();
	}

	/** The raw query of the last request of a path, as the app sent it, or null. */
	public static String lastQuery(String path) {
		return queries().get(path);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, AtomicInteger> counts() {
		return (Map<String, AtomicInteger>) STATE.get("counts");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> queries() {
		return (Map<String, String>) STATE.get("queries");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			counts().computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			queries().put(path, query == null ? "" : query);

			byte[] body = null;
			String type = "text/xml; charset=utf-8";
			Matcher image = IMAGE.matcher(path), guide = GUIDE.matcher(path);
			if (path.equals("/tv/playlist.xml")) {
				body = playlist().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/tv/about.xml")) {
				body = resource("about.xml").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/registercode")) {
				// Code registration is a licence check: refused, -65 (not authorized) for any code.
				body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><login code=\"-65\"/></response>\n"
						.getBytes(StandardCharsets.UTF_8);
			} else if (image.matches()) {
				body = image(image.group(2), image.group(1).equals("logo"));
				type = "image/png";
			} else if (guide.matches()) {
				body = guide(guide.group(1));
				type = "application/octet-stream";
			}
			int status = 200;
			if (body == null) {
				status = 404;
				body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html";
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = StubTvService.class.getResourceAsStream("/stubservice/" + name)) {
			if (in == null)
				throw new IOException("missing data file stubservice/" + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A logo is a disc in the channel's colour on a clear ground, a preview a frame all in it. */
	private static byte[] image(String channelId, boolean logo) throws IOException {
		int n;
		try {
			n = Integer.parseInt(channelId) - 1; // channels 1..6 get colours of their own
		} catch (NumberFormatException e) {
			n = channelId.hashCode();
		}
		int colour = COLOURS[Math.floorMod(n, COLOURS.length)];
		int w = logo ? 64 : 160, h = logo ? 64 : 90;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = x - w / 2.0 + 0.5, dy = y - h / 2.0 + 0.5;
				boolean inside = !logo || dx * dx + dy * dy <= (w / 2.0 - 2) * (w / 2.0 - 2);
				img.setRGB(x, y, inside ? 0xFF000000 | colour : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * The guide database of a channel: its daily schedule from yesterday to three days ahead, in
	 * local time, each programme lasting until the next. Null for a channel with no schedule.
	 */
	private static byte[] guide(String channelId) throws Exception {
		List<String[]> day = new ArrayList<String[]>();
		for (String line : resource("schedule.txt").split("\n")) {
			String[] f = line.split("\\|", -1);
			if (!line.startsWith("#") && f.length == 4 && f[0].equals(channelId))
				day.add(f);
		}
		if (day.isEmpty())
			return null;
		List<Long> starts = new ArrayList<Long>();
		List<String[]> shows = new ArrayList<String[]>();
		for (int d = -1; d <= 4; d++) {
			for (String[] f : day) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_YEAR, d);
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(f[1].substring(0, 2)));
				c.set(Calendar.MINUTE, Integer.parseInt(f[1].substring(3, 5)));
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				starts.add(c.getTimeInMillis());
				shows.add(f);
				if (d == 4)
					break; // day 4 only gives the end of day 3's last programme
			}
		}
		File file = File.createTempFile("stubguide", ".db");
		try {
			try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
				db.setAutoCommit(false);
				db.createStatement().execute(
						"CREATE TABLE programs (title TEXT, subtitle TEXT, start INTEGER, finish INTEGER)");
				PreparedStatement insert = db.prepareStatement("INSERT INTO programs VALUES (?, ?, ?, ?)");
				for (int i = 0; i + 1 < starts.size(); i++) {
					insert.setString(1, shows.get(i)[2]);
					insert.setString(2, shows.get(i)[3].isEmpty() ? null : shows.get(i)[3]);
					insert.setLong(3, starts.get(i));
					insert.setLong(4, starts.get(i + 1));
					insert.executeUpdate();
				}
				db.commit();
			}
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}
}
