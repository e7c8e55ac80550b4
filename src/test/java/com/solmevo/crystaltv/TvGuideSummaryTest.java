/*
 * Opens TvGuideSummary as a user would, from Navigator's menu, and checks its list. By default the
 * list shows exactly the six programmes on now, one per channel. Growing the range bar to 24 hours
 * adds later rows, and tapping the last one opens Screen on channel 6. Starring a future programme
 * sets an alarm at its start and is stored so that a new application instance reads it back, and
 * unstarring removes both. A separate test drives GuideItemBinder directly on a hand-made programs
 * row.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;

/** Job 7: the guide summary from Navigator's menu, its range bar, a tap, stars and their alarms. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideSummaryTest {
	/**
	 * Set by open() and read by item() and growRange(), so open() must run first in each test that
	 * uses them.
	 */
	private ListView list;

	private TvGuideSummary open() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		AppTestSupport.waitForGuides();
		while (shadowOf(nav).getNextStartedActivity() != null);
		shadowOf(nav).clickMenuItem(R.id.menuTvGuideSummary);
		Intent intent = shadowOf(nav).getNextStartedActivity();
		assertEquals(TvGuideSummary.class.getName(), intent.getComponent().getClassName());
		// Building from the exact intent of the menu click passes its extras to TvGuideSummary.
		TvGuideSummary summary = Robolectric.buildActivity(TvGuideSummary.class, intent).setup().get();
		list = (ListView) summary.findViewById(R.id.summaryList);
		return summary;
	}

	private GuideItem item(int i) {
		return (GuideItem) list.getAdapter().getItem(i);
	}

	/** Grows the range bar to 24 hours and returns the position of the first programme to come. */
	private int growRange(TvGuideSummary summary) throws Exception {
		((SeekBar) summary.findViewById(R.id.summaryDiapason)).setProgress(24);
		// More than six rows alone could be met while loading is still under way, so the wait also
		// requires the last row to be on channel 6.
		waitFor("the next hours", () -> list.getCount() > 6 && item(list.getCount() - 1).channelId.equals("6"));
		// The loop has no upper bound and relies on at least one row starting after the current
		// time, which the 24-hour range supplies.
		for (int i = 0;; i++)
			if (item(i).start > System.currentTimeMillis()) return i;
	}

	@Test
	public void listsProgrammesNowThenMoreAndTapOpensChannel() throws Exception {
		TvGuideSummary summary = open();
		waitFor("the programmes on now", () -> list.getCount() == 6);
		Set<String> channels = new HashSet<String>();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			// Each of the first six rows must cover the present moment (start <= now < finish);
			// now is read once, after the wait.
			assertTrue(item(i).start <= now && item(i).finish > now);
			channels.add(item(i).channelId);
		}
		// Six distinct ids mean one row per channel, not several rows for the same channel.
		assertEquals(6, channels.size());

		growRange(summary);
		int last = list.getCount() - 1;
		View row = list.getAdapter().getView(last, null, list);
		// Calls the list's item click listener as a tap would, with the row view and its position
		// (also passed as the id).
		list.performItemClick(row, last, last);
		assertEquals(Screen.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		// Besides starting Screen, the tap switches the shared Playlist's current channel, checked
		// here by id.
		assertEquals("6", Playlist.getSharedInstance().getCurrent().getId());
	}

	@Test
	public void starSetsAlarmAndIsKeptUnstarDropsBoth() throws Exception {
		TvGuideSummary summary = open();
		// The first programme starting after now is needed, because its alarm is set for its start
		// time.
		int pos = growRange(summary);
		GuideItem future = item(pos);
		// The star comes from a freshly bound row that is not attached to the list; clicking it
		// must still set the alarm and the stored star.
		CheckBox star = (CheckBox) list.getAdapter().getView(pos, null, list).findViewById(R.id.summaryItemStar);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) summary.getSystemService(Context.ALARM_SERVICE));

		star.performClick();
		// The alarm is due exactly at the programme's start, in milliseconds.
		assertEquals(future.start, alarms.peekNextScheduledAlarm().triggerAtTime);
		// A new instance that reads its starred items at start shows the star reached storage, not
		// only memory.
		assertTrue(restarted().starredItems.containsKey(future.getId()));
		// Binding another fresh row for the same position reads the star state back as checked.
		assertTrue(((CheckBox) list.getAdapter().getView(pos, null, list).findViewById(R.id.summaryItemStar)).isChecked());

		star.performClick();
		// The second click on the same CheckBox unstars the programme, which must cancel its only
		// alarm.
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertFalse(restarted().starredItems.containsKey(future.getId()));
	}

	@Test
	public void guideItemBinderWritesTheStarAlsoForAChannelNotInThePlaylist() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		// Uses the app's own database, so GuideItemBinder writes to the same programs table that
		// is read here.
		SQLiteDatabase db = Base.getInstance().getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("channel", "gone");
		row.put("title", "Old show");
		row.put("start", 1000L);
		row.put("finish", 2000L);
		db.insert("programs", null, row);
		// Querying with Base.PROGRAMS_SELECTABLE_COLUMNS makes Base.PROGRAMMS_INDEX_STARRED point
		// at the right cursor column.
		Cursor cursor = db.query("programs", Base.PROGRAMS_SELECTABLE_COLUMNS, null, null, null, null, null);
		cursor.moveToFirst();
		GuideItem item = new GuideItem();
		item.channelId = "gone";
		item.start = 1000L;
		// setViewValue receives only the star and the cursor, so the star is put inside a row
		// tagged with the GuideItem, like a list row.
		RelativeLayout rowView = new RelativeLayout(nav);
		rowView.setTag(item);
		CheckBox star = new CheckBox(nav);
		rowView.addView(star);

		// The click comes after binding, so it goes through whatever the binder attached to the
		// star.
		new GuideItemBinder().setViewValue(star, cursor, Base.PROGRAMMS_INDEX_STARRED);
		cursor.close();
		star.performClick();
		// starred is read from the first row of programs; 1 shows the click wrote the flag even
		// though no playlist Channel has the id "gone".
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT starred FROM programs", null));
	}

	/** The starred items as a new application instance on the same files reads them at its start. */
	private AndroidTVApplication restarted() {
		// A plain new application that Robolectric did not start: attach, called by reflection on
		// Application, gives it the running app's base context so that it reads the same files,
		// and initStarred loads the starred items as a real start would.
		AndroidTVApplication app = new AndroidTVApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.initStarred();
		return app;
	}
}
