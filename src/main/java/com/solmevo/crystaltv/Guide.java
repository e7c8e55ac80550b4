/*
 * Keeps one channel's program guide. update downloads the guide with retries and writes the raw
 * bytes to the channel's own database file. consume parses guide XML into the shared programs
 * table inside one transaction. Freshness is tracked per channel in the atv_prefs preferences, by
 * a last-checked time and, for parsed guides, an MD5 of the text, so checkActuality only reloads
 * after an hour. The volatile state field is shared with the SAX handler, which aborts parsing
 * once cancelUpdate sets CANCELLED. Day and program readers need READY state and cache the local
 * midnights that cover the stored programs.
 */
package com.solmevo.crystaltv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.solmevo.http.HttpDataFetcher;
import com.evnezo.crashreporter.MemLog;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Guide {
	/**
	 * 24 hours in milliseconds; the per-day windows below add 6 more hours to this.
	 */
	private final static long MILLIS_IN_DAY = 86400000;
	
	public final String channelId;
	private String url;
	private String dbPath;
	private Context context;
	/**
	 * Written by the download, parse and cancel paths and read by the parser's handler; volatile
	 * lets a cancelUpdate from another thread reach a running parse.
	 */
	private volatile State state = State.BLANK;
	/**
	 * Local midnights from the day of the earliest stored start up to the latest start, in
	 * ascending order; null until first computed, and cleared by update.
	 */
	private long[] beginningsOfDaysMillis = null;
	
	public enum State {
		BLANK,
		DOWNLOADING,
		PARSING,
		CANCELLED,
		READY,
		FAILED
	}
	
	public Guide(Context context, String url, String channelId) {
		this.context = context;
		this.url = url;
		this.channelId = channelId;		
		// One database file per channel, named after channelId under Base's database path.
		this.dbPath = Base.getInstance().getDbPath() + channelId + ".db";
		
	}
	
	/**
	 * Returns programs on every playlist channel that are running now or start within the next
	 * hours hours, sorted by channel then start. The caller owns the cursor; null comes back on a
	 * database error.
	 */
	public static Cursor getSummary(int hours, String find) {
		Calendar c = Calendar.getInstance();
		long currentTime = c.getTimeInMillis();
		c.add(Calendar.HOUR, hours);
		long futureTime = c.getTimeInMillis();
		
		Object[] channelIds = Playlist.getSharedInstance().getChannelIds().toArray();
		String[] channelPlaceholders = new String[channelIds.length];
		Arrays.fill(channelPlaceholders, "?");
		// The first pair of placeholders picks programs in progress (start < now < finish), the
		// second those starting strictly inside (now, now+hours). One ? per channel id keeps the
		// ids bound rather than spliced in, e.g. 3 channels give "channel IN (?, ?, ?)" and 7
		// arguments.
		String selection = String.format("((start < ? AND finish > ?) OR (start > ? AND start < ?)) AND channel IN (%s)",
				TextUtils.join(", ", channelPlaceholders));
		String[] selectionArgs = new String[4 + channelIds.length];
		selectionArgs[0] = String.valueOf(currentTime);
		selectionArgs[1] = String.valueOf(currentTime);
		selectionArgs[2] = String.valueOf(currentTime);
		selectionArgs[3] = String.valueOf(futureTime);
		for (int i = 0; i < channelIds.length; i++) {
			selectionArgs[4 + i] = String.valueOf(channelIds[i]);
		}
		// Summaries are stored lowercased, so the search text is lowercased too and wrapped in %
		// for a substring match; null skips the filter.
		if (find != null) {
			selection += " AND summary LIKE ?";
			selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
			selectionArgs[selectionArgs.length - 1] = "%" + find.toLowerCase() + "%";
		}
		
		try {
			SQLiteDatabase db = Base.getInstance().getReadableDatabase();
			Cursor res = db.query("programs", Base.PROGRAMS_SELECTABLE_COLUMNS,
					selection, selectionArgs, null, null, "channel, start ASC");
			return res;
		} catch (SQLiteException ex) {
			
		} catch (IllegalStateException ex) {
			
		}
		return null;
	}
	
	/**
	 * Searches all programs from now on, using Integer.MAX_VALUE hours as the window.
	 */
	public static Cursor search(String find) {
		return getSummary(Integer.MAX_VALUE, find);
	}
	
	public static AsyncGuideQuery searchItems(AsyncGuideQuery.Listener listener, String find) {
		return getSummaryItems(listener, Integer.MAX_VALUE, find);
	}


	/**
	 * Same time window as getSummary, but with no channel filter, and it matches title or
	 * subtitle. The query runs on the application scheduler and hands its results to the listener,
	 * while the query object is returned at once.
	 */
	public static AsyncGuideQuery getSummaryItems(AsyncGuideQuery.Listener listener, int hours, String find) {
		Calendar c = Calendar.getInstance();
		long currentTime = c.getTimeInMillis();
		c.add(Calendar.HOUR, hours);
		long futureTime = c.getTimeInMillis();
		
		String selection = "((start < ? AND finish > ?) OR (start > ? AND start < ?))";
		TextUtils.join(", ", Playlist.getSharedInstance().getChannelIds().toArray());
		String[] selectionArgs = {String.valueOf(currentTime), String.valueOf(currentTime), String.valueOf(currentTime),
				String.valueOf(futureTime)};
		if (find != null) {
			selection += " AND (title LIKE ? OR subtitle LIKE ?)";
			// Grows the argument array from 4 to 6 to hold the two LIKE patterns.
			selectionArgs = Arrays.copyOf(selectionArgs, 6);
			selectionArgs[4] = "%" + find + "%";
			selectionArgs[5] = "%" + find + "%";
		}
		
		AsyncGuideQuery res = new AsyncGuideQuery(selection, selectionArgs, listener);
		AndroidTVApplication.scheduler.execute(res);
		return res;
	}
	
	/**
	 * Reuses the stored guide if it was checked within the last hour. Otherwise it runs update
	 * synchronously on the caller's thread and returns that outcome.
	 */
	public State checkActuality() {
		State state;
		if (isOutOfDate()) {
			state = update();
		} else {
			state = State.READY;
			this.state = state;
		}
		
		return state;
	}
	
	private boolean isOutOfDate() {
		long lastCheckedTimeMillis;
		SharedPreferences settings = context.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
		// The default of 1, just after the epoch, makes a channel that was never checked count as
		// out of date.
		lastCheckedTimeMillis = settings.getLong("lastGuideCheckedTimeMillis" + channelId, 1);
		
		Calendar now = Calendar.getInstance();
		
		Calendar lastActualTime = Calendar.getInstance();
		lastActualTime.setTimeInMillis(lastCheckedTimeMillis);
		// Stale once more than an hour has passed, e.g. a check at 10:00 stays fresh until 11:00.
		lastActualTime.add(Calendar.HOUR_OF_DAY, 1);
		
		return now.after(lastActualTime);
	}
	
	/**
	 * Computed once per READY guide from the min and max start. E.g. a min start of the 2nd at
	 * 21:30 and a max start of the 4th at 08:00 give the midnights of the 2nd, 3rd and 4th.
	 * Returns null when not READY or on a query error.
	 */
	public long[] getBeginningsOfDaysMillis() {
		if (this.state != State.READY) return null;
		if (beginningsOfDaysMillis != null) return beginningsOfDaysMillis;
		long[] res = null;
		Cursor cur = null;
		try {
			cur = Base.getInstance().queryAttached(channelId, "programs", new String[]{"min(start)", "max(start)"},
					null, null, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				ArrayList<Long> beginnings = new ArrayList<Long>();
				long beginOfPeriod = cur.getLong(0), endOfPeriod = cur.getLong(1);
				
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(beginOfPeriod);
				
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				
				// A day is listed only if its midnight is before the last start, so a last start
				// exactly at midnight adds no day of its own.
				while (c.getTimeInMillis() < endOfPeriod) {
					beginnings.add(c.getTimeInMillis());
					
					c.add(Calendar.DAY_OF_YEAR, 1);
				}
				res = new long[beginnings.size()];
				for (int i = 0; i < beginnings.size(); i++) {
					res[i] = beginnings.get(i);
				}
				beginningsOfDaysMillis = res;
			}
		} catch (SQLiteException ex) {
			res = null;
		} finally {
			if (cur != null) cur.close();
			// Detach runs on every path, after the cursor is closed.
			Base.getInstance().detach(channelId);
		}
		
		return res;
	}
	
	/**
	 * Index of today's midnight in the day list, or -1 when the guide is not READY or has no list.
	 */
	public int getCurrentDayIndex() {
		int res = -1;
		if (this.state != State.READY || getBeginningsOfDaysMillis() == null) return res;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		// Binary search works because the list is ascending. When every stored day is before
		// today, the insertion point equals the array length, e.g. 3 past days give -4, then 3.
		res = Arrays.binarySearch(beginningsOfDaysMillis, c.getTimeInMillis());
		if (res < 0) {
			// Today is not a stored day: the insertion point, the first day after today.
			res = -res - 1;
			MemLog.e("ctv", "Guide: negative index of current day: " + (-res) +
					" for: " +c.getTimeInMillis() + " closest elements are " +
					(beginningsOfDaysMillis.length > res ? beginningsOfDaysMillis[res] : "none") + " " +
					(res > 0 ? beginningsOfDaysMillis[res - 1] : "none"));
		}
		
		return res;
	}
	
	/**
	 * Returns null for a dayKey outside the day list or when there is no list. The "dd MMM"
	 * pattern uses the default locale, e.g. "05 Mar".
	 */
	public String getFormattedDateForDay(int dayKey) {
		String res = null;
		if (getBeginningsOfDaysMillis() != null && getBeginningsOfDaysMillis().length > dayKey &&
				dayKey >= 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(getBeginningsOfDaysMillis()[dayKey]);
		
			SimpleDateFormat format = new SimpleDateFormat("dd MMM");
			res = format.format(c.getTime());
		}
		return res;
	}
	
	
	/**
	 * Blocks while fetching: at most MAX_DOWNLOAD_RETRY_COUNT tries, stopping at the first
	 * response or at a FileNotFoundException; any other exception just uses up a try. The bytes,
	 * or null when every try fails, go to saveDb, which sets the final state.
	 */
	public State update() {
		byte[] response = null;
		this.state = State.DOWNLOADING;
		int triesCount = 0;
		int maxTries = Settings.MAX_DOWNLOAD_RETRY_COUNT;
		long timeStart, timeDownloaded;
		timeStart = System.currentTimeMillis();
		beginningsOfDaysMillis = null;
		while (triesCount < maxTries && response == null) {
			triesCount++;
			try {
				// Requests url with every "program1" replaced by "program2".
				response = HttpDataFetcher.get(url.replaceAll("program1", "program2"));
			} catch (FileNotFoundException e) {
				break;
			} catch (Exception e) {
				
			}
		}
		timeDownloaded = System.currentTimeMillis();
		
		State res = saveDb(response);
		long timeParsed = System.currentTimeMillis();
		MemLog.d("ctv", String.format("Guide(%s) downloading %d, parsing %d", channelId,
				timeDownloaded - timeStart, timeParsed - timeDownloaded));
		
		return res;
	}
	
	/**
	 * Writes the bytes over the channel's database file. Only on success does it stamp the
	 * last-checked time, so isOutOfDate stays false for an hour. Null input or a write error gives
	 * FAILED and leaves the timestamp alone. Synchronized on this guide, together with sax_parse
	 * and getItemsForDay.
	 */
	synchronized State saveDb(byte[] data) {
		if (data == null) {
			this.state = State.FAILED;
			return State.FAILED;
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(dbPath));
			out.write(data, 0, data.length);
			// Flushed here, so that a failed write is caught below
			out.flush();
		} catch (IOException e) {
			this.state = State.FAILED;
			return State.FAILED;
		} finally {
			if (out != null) {
				try {
					// Runs even after the early return above; any error at this point is
					// swallowed, since the try block's flush already reported a failed write.
					out.flush();
					out.close();
				} catch (IOException e) {
                }
			}
		}

		SharedPreferences settings = context.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastGuideCheckedTimeMillis" + channelId, System.currentTimeMillis());
		editor.commit();

		this.state = State.READY;
		return State.READY;
	}
	
	/**
	 * Only sets the flag. consume returns early if called afterwards, and a running parse stops at
	 * its next element.
	 */
	public void cancelUpdate() {
		state = State.CANCELLED;
	}
	
	public State getState() {
		return this.state;
	}
	
	/**
	 * Takes guide XML. CANCELLED returns at once, and null or empty data gives FAILED. An MD5
	 * matching the stored hash keeps the current programs and gives READY; anything else is
	 * reloaded by sax_parse.
	 */
	public State consume(byte[] data) {
		if (state == State.CANCELLED) {
			MemLog.d("ctv", String.format("Guide(%s): cancelled", channelId));
			return state;
		}
		
		state = State.PARSING;
		
		// new String decodes with the platform charset; empty decoded text counts as no data.
		if (data == null || new String(data).length() == 0) {
			MemLog.d("ctv", String.format("Guide(%s): failed parsing because of zero length", channelId));
			state = State.FAILED;
			return state;
		}
		
		// If the stored hash matches the downloaded guide there is nothing to reload
		try {
			String downloadedStr = new String(data);

			SharedPreferences settings = context.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
			String hashedGuide = settings.getString("guideHash" + channelId, "");
			if (hashedGuide.equalsIgnoreCase(Utils.md5(downloadedStr))) {
				state = State.READY;
				return state;
			}
			return sax_parse(downloadedStr);
		} catch (Exception ex) {
			MemLog.w("ctv", String.format("Guide(%s): parsing failed %s", channelId, ex.toString()));
		}
		state = State.FAILED;
		return state;
	}
	
	/**
	 * SAX handler that turns each tvprogram element's attributes into one programs row for this
	 * channel; other elements are ignored.
	 */
	private class GuideContentHandler extends DefaultHandler {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			// External entities are never fetched
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// Throwing aborts xr.parse, so sax_parse ends the transaction without marking it
			// successful and keeps CANCELLED.
			if (state == State.CANCELLED) {
				throw new SAXException("Cancelled");
			}
			if ("tvprogram".equals(qName)) {
				ContentValues map = new ContentValues();
				map.put("start", atts.getValue("start"));
				map.put("finish", atts.getValue("finish"));
				
				map.put("title", atts.getValue("title"));
				// The summary is the title followed directly by the subtitle, lowercased for
				// getSummary's LIKE, e.g. "News" and "Evening" give "newsevening".
				StringBuilder summary = new StringBuilder(atts.getValue("title"));
				if (atts.getValue("subtitle") != null) {
					map.put("subtitle", atts.getValue("subtitle"));
					summary.append(atts.getValue("subtitle"));
				}
				map.put("summary", summary.toString().toLowerCase());
				map.put("channel", channelId);
				SQLiteDatabase db;
				// If the writable database can't be opened, this element is skipped and parsing
				// goes on.
				try {
					db = Base.getInstance().getWritableDatabase();
				} catch (SQLiteException ex) {
					return;
				}
				try {
					// insert returns -1 on failure; that row is logged and skipped instead of
					// aborting the parse.
					if(db.insert("programs", null, map) == -1) {
						MemLog.w("ctv", String.format("Guide(%s): error inserting program element into DB", channelId));
					}
				} catch (SQLiteDiskIOException ex) {
					MemLog.w("ctv", String.format("Guide(%s): disk I/O error, failed inserting program element into DB", channelId));
				}
				
			}
		}
	}
	
	/**
	 * Within one transaction it deletes this channel's finished programs, inserts rows from the
	 * XML, then records the check time and the MD5 of the text. Any exception rolls back both the
	 * delete and the inserts, because endTransaction then runs without setTransactionSuccessful.
	 * The state becomes FAILED unless it is CANCELLED.
	 */
	synchronized private State sax_parse(String data) throws ParserConfigurationException, SAXException {
		SQLiteDatabase db=null;
		try {
			db = Base.getInstance().getWritableDatabase();

			db.beginTransaction();

			// Only finished programs go, e.g. at 12:00 a program finishing at 11:59 is deleted and
			// one finishing at 12:30 stays.
			db.delete("programs", "channel = ? AND finish < ?", new String[]{channelId, String.valueOf(Calendar.getInstance().getTimeInMillis())});

			SAXParserFactory spf= SAXParserFactory.newInstance();
			SAXParser sp= spf.newSAXParser();
			XMLReader xr= sp.getXMLReader();

			GuideContentHandler gch = new GuideContentHandler();
			xr.setContentHandler(gch);
			xr.setEntityResolver(gch);
			InputSource input = new InputSource(new StringReader(data));
			xr.parse(input);
			// Marks the transaction successful before the preferences are written; the commit
			// itself happens in endTransaction in the finally block.
			db.setTransactionSuccessful();
							
			SharedPreferences settings = context.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastGuideCheckedTimeMillis" + channelId, Calendar.getInstance().getTimeInMillis());
			editor.putString("guideHash" + channelId, Utils.md5(data));
			editor.commit();
							
			state = State.READY;
		} catch (Exception ex) {
			MemLog.w("ctv", String.format("Guide(%s): sax_parse(): %s", channelId, ex.toString()));
			if (state != State.CANCELLED) {
				state = State.FAILED;
			}
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		
		return state;
	}
	
	/**
	 * Returns the programs of the day at index day, from its midnight to 30 hours later, so early
	 * programs of the next day are included, e.g. up to 06:00 the next morning. Returns null for a
	 * bad index, no day list, or a failed query.
	 */
	synchronized public List<GuideItem> getItemsForDay(int day) {
		if (getBeginningsOfDaysMillis() == null) return null;
		
		long start, finish;
		try {
			start = getBeginningsOfDaysMillis()[day];
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(start);
		
			// Stored days are already midnights; zeroing again keeps the window aligned.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		
			start = c.getTimeInMillis();
			finish = start + MILLIS_IN_DAY + 6 * 60 * 60 * 1000; /* to get first programs of the next day */
		} catch (ArrayIndexOutOfBoundsException ex) {
			MemLog.w("ctv", String.format("Guide(%s): Wrong day of week %d", channelId, day), ex);
			return null;
		}
		
		
		List<GuideItem> result = null;
		Cursor c = null;
		try {
			c = Base.getInstance().queryAttached(channelId, "programs", Base.ATTACHED_SELECTABLE_COLUMNS, "start >= ? AND start < ?",
					new String[]{String.valueOf(start), String.valueOf(finish)}, null, null, "start ASC", null);
			result = Base.drainCursor(c, channelId);
			
		} catch (SQLiteException ex) {
			// ignoring
		} catch (IllegalStateException ex) {
			// ignoring
		} finally {
			if (c != null) c.close();
			Base.getInstance().detach(channelId);
		}
		return result;		
	}
	
	/**
	 * Uses the same 30-hour window as getItemsForDay, but queries the shared database by channel
	 * and needs start to be strictly after midnight. The caller must close the returned cursor;
	 * null comes back on error.
	 */
	public Cursor getGuideForDay(int day) {
		if (getBeginningsOfDaysMillis() == null) return null;
		long start, finish;
		try {
			start = getBeginningsOfDaysMillis()[day];
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(start);

			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		
			start = c.getTimeInMillis();
			finish = start + MILLIS_IN_DAY + 6 * 60 * 60 * 1000; /* to get first programs of the next day */
		} catch (ArrayIndexOutOfBoundsException ex) {
			MemLog.w("ctv", String.format("Guide(%s): Wrong day of week %d", channelId, day), ex);
			return null;
		}
		
		Cursor res = null;
		try {
			SQLiteDatabase db = Base.getInstance().getReadableDatabase();
			res = db.query("programs", Base.PROGRAMS_SELECTABLE_COLUMNS, "channel = ? AND start > ? AND start < ?",
					new String[]{channelId, String.valueOf(start), String.valueOf(finish)}, null, null, "start ASC");
		} catch (SQLiteException ex) {
			
		} catch (IllegalStateException ex) {
			
		}
		return res;		
	}
	
	/**
	 * Title of a program running now (start <= now < finish); only the first matching row is read.
	 * Returns an empty string when nothing matches or the query fails.
	 */
	public String getCurrentProgrammTitle() {
		String res = "";
		long now = Calendar.getInstance().getTimeInMillis();
		
		try {
			Cursor cur = Base.getInstance().queryAttached(channelId, "programs", new String[]{"title"},
					"start <= ? AND finish > ?",
					new String[]{String.valueOf(now), String.valueOf(now)}, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				res = cur.getString(0);
			}
			if (cur != null) cur.close();
			
			Base.getInstance().detach(channelId);
		} catch (SQLiteException ex) {
			
		}
		
		return res;
	}
	
	/**
	 * Same lookup as getCurrentProgrammTitle, formatted as 24-hour local times, e.g. "9:05 -
	 * 10:30"; minutes are zero-padded, hours are not.
	 */
	public String getCurrentProgrammSchedule() {
		String res = "";
		long now = Calendar.getInstance().getTimeInMillis();
		
		try {
			Cursor cur = Base.getInstance().queryAttached(channelId, "programs", new String[]{"start", "finish"},
					"start <= ? AND finish > ?",
					new String[]{String.valueOf(now), String.valueOf(now)}, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				long start = cur.getLong(0), finish = cur.getLong(1);
				
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(start);
				String startStr = String.format("%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)); 
				c.setTimeInMillis(finish);
				String finishStr = String.format("%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				
				res = startStr + " - " + finishStr;
			}
			if (cur != null) cur.close();
			
			Base.getInstance().detach(channelId);
		} catch (SQLiteException ex) {
			
		}
		
		return res;
	}
	
	/**
	 * Counts programs that start between the day's midnight and now, and returns the count minus
	 * one: the index of the latest started one in start order. E.g. three started programs give 2.
	 * For an earlier day the window also counts later days' programs. Returns -1 when nothing has
	 * started, for a bad index, or on a query error.
	 */
	public int getCurrentProgramIndexForDay(int day) {
		if (getBeginningsOfDaysMillis() == null) {
			
			return -1;
		}
		
		long start;
		try {
			start = getBeginningsOfDaysMillis()[day];
		} catch (ArrayIndexOutOfBoundsException ex) {
			MemLog.w("ctv", String.format("Guide(%s): Wrong day of week %s", channelId, Log.getStackTraceString(ex)));
			return -1;
		}
		
		Calendar c = Calendar.getInstance();
		int res = -1;
		try {
			Cursor cur = Base.getInstance().queryAttached(channelId, "programs", new String[]{"start"},
					"start >= ? AND start < ?",
					new String[]{String.valueOf(start), String.valueOf(c.getTimeInMillis())}, null, null, "start ASC", null);
			int count = 0;
			if (cur != null) {
				count = cur.getCount();
				cur.close();
			}
			Base.getInstance().detach(channelId);
			res = count - 1;
		} catch (SQLiteException ex) {
			
		}
		return res;
	}
}
