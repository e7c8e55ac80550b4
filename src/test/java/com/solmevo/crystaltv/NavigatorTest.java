/*
 * Exercises Navigator on its own and with the service. Without the service it must end on the
 * no-network label. With the service it must follow channel and day picks in its guide and restore
 * the last channel on the next launch. Other tests build a Guide straight from a hand-made
 * database, ask the logo list for a row past the end, and check that a Preview card keeps pictures
 * per channel and survives losing its channel. The last test runs the long-press menu on a
 * programme to add it to a calendar or share it. The guideShown helper is the shared wait for a
 * guide belonging to a given channel.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.launch;
import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import stubservice.StubTvService;

/** Jobs 1 and 2: Navigator without the service, channel and day picks, the last channel, long press. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

	/**
	 * Polls until the guide list has items and its first item belongs to channelId. Just after a
	 * switch the adapter can still hold the previous channel's guide, so a non-empty list alone is
	 * not enough.
	 */
	private static ListView guideShown(Navigator nav, String channelId) throws Exception {
		final ListView guide = (ListView) nav.findViewById(R.id.navProgrammListing);
		waitFor("the guide of " + channelId, () -> guide.getAdapter() != null && guide.getAdapter().getCount() > 0
				&& channelId.equals(((GuideItem) guide.getAdapter().getItem(0)).channelId));
		return guide;
	}

	@Test
	public void withoutServiceShowsNoNetworkAfterRetries() throws Exception {
		StubTvService.stop();
		AppTestSupport.forgetPlaylist();
		Navigator nav = Robolectric.buildActivity(Navigator.class).setup().get();
		View label = nav.findViewById(R.id.navNoNetworkLabel);
		// The long timeout leaves room for the retries the test name expects; the channel icons
		// must stay invisible even after the label shows.
		waitFor(45000, "the no network label", () -> label.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, nav.findViewById(R.id.navChannelIconsList).getVisibility());
	}

	@Test
	public void pickedChannelAndDayChangeGuideAndChannelIsRestoredAtNextStart() throws Exception {
		AppTestSupport.freshService();
		ActivityController<Navigator> controller = launch();
		Navigator nav = controller.get();
		guideShown(nav, "1");
		((ListView) nav.findViewById(R.id.navChannelIconsList)).performItemClick(null, 1, 1);
		ListView guide = guideShown(nav, "2");

		Guide g = Playlist.getSharedInstance().getCurrent().guide;
		// The programme at the current day's current index must span the present moment.
		GuideItem onNow = (GuideItem) guide.getAdapter().getItem(g.getCurrentProgramIndexForDay(g.getCurrentDayIndex()));
		assertTrue(onNow.start <= System.currentTimeMillis() && System.currentTimeMillis() < onNow.finish);
		// One past the current day index is tomorrow; selecting it in the weekday gallery should
		// change both the day label and the guide.
		int day = g.getCurrentDayIndex() + 1;
		((Gallery) nav.findViewById(R.id.navProgrammWeekdays)).setSelection(day);
		TextView label = (TextView) nav.findViewById(R.id.navProgrammDayLabel);
		// The first-item start check rejects a list still showing today, since its first item
		// begins before this day's beginning.
		waitFor("the next day", () -> g.getFormattedDateForDay(day).equals(label.getText().toString())
				&& guide.getAdapter() != null && guide.getAdapter().getCount() > 0
				&& ((GuideItem) guide.getAdapter().getItem(0)).start >= g.getBeginningsOfDaysMillis()[day]);
		// Channel 2's guide from the service opens tomorrow with this title, starting exactly at
		// the day's beginning.
		assertEquals("Midnight Goals", ((GuideItem) guide.getAdapter().getItem(0)).title);
		assertEquals(g.getBeginningsOfDaysMillis()[day], ((GuideItem) guide.getAdapter().getItem(0)).start);

		// The activity is fully destroyed and the shared playlist dropped, so the new launch can
		// only get channel "2" from what it stored.
		controller.pause().stop().destroy();
		AppTestSupport.forgetPlaylist();
		final Preview preview = (Preview) launch().get().findViewById(R.id.navPreview);
		waitFor("the restored channel's preview", () -> preview.getChannel() != null && preview.getChannel().cachedPreview != null);
		assertEquals("2", Playlist.getSharedInstance().getCurrent().getId());
		assertEquals("2", preview.getChannel().getId());
	}

	@Test
	public void guideThatBeginsTomorrowOpensOnItsFirstDay() {
		Context app = RuntimeEnvironment.getApplication();
		Calendar c = Calendar.getInstance();
		// Only the day and hour are changed, so minutes and seconds stay as now. The programme
		// therefore starts tomorrow between 10:00 and 11:00 and lasts 3600000 ms, one hour.
		c.add(Calendar.DAY_OF_YEAR, 1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Base.getInstance().getDbPath() + "9.db", null);
		db.execSQL("CREATE TABLE programs (title TEXT, subtitle TEXT, start INTEGER, finish INTEGER)");
		db.execSQL("INSERT INTO programs VALUES ('Morning Show', NULL, ?, ?)",
				new Object[] {c.getTimeInMillis(), c.getTimeInMillis() + 3600000});
		db.close();
		// The guide of channel 9 is marked as checked just now; with that, checkActuality is
		// expected to report READY.
		app.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE).edit()
				.putLong("lastGuideCheckedTimeMillis9", System.currentTimeMillis()).commit();
		Guide g = new Guide(app, "http://u1.balancer.example/tv/program1/9.db", "9");
		assertEquals(Guide.State.READY, g.checkActuality());
		// Index 0 because the guide's first day is tomorrow, not today.
		assertEquals(0, g.getCurrentDayIndex());
	}

	@Test
	public void logosListGetsARowForAPositionThePlaylistNoLongerHas() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = launch().get();
		ListView logos = (ListView) nav.findViewById(R.id.navChannelIconsList);
		waitFor("logos", () -> logos.getAdapter() != null);
		// A position equal to the channel count is one past the last channel, yet getView must
		// still return a row.
		assertNotNull(logos.getAdapter().getView(Playlist.getSharedInstance().getChannels().size(), null, logos));
	}

	@Test
	public void previewCardKeepsItsChannelsPictureAndOutlivesItsChannel() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = launch().get();
		Channel a = Playlist.getSharedInstance().getChannels().get(0), b = Playlist.getSharedInstance().getChannels().get(1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2 by 2 bitmap encoded to PNG bytes gives the card the kind of data a download
		// delivers.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Bitmap bPicture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		b.cachedPreview = bPicture;
		Preview card = new Preview(nav);
		card.setHost(nav);
		card.setChannel(a);
		// The picture for channel a must not land on channel b: after switching, b still holds the
		// very same bitmap object.
		card.onUpdatedPreviewForChannel(png.toByteArray(), a.getId());
		card.setChannel(b);
		assertSame(bPicture, b.cachedPreview);

		// The preview arrives from another thread, as a download would. join makes sure the card
		// has posted its drawing work before the channel is cleared.
		Thread download = new Thread(() -> card.onUpdatedPreviewForChannel(png.toByteArray(), b.getId()));
		download.start();
		download.join();
		card.setChannel(null); // before the posted preview is drawn
		shadowOf(Looper.getMainLooper()).idle(); // drawing it must not fail on the card without a channel
	}

	@Test
	public void longPressOnProgrammeAddsToCalendarAndShares() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = launch().get();
		ListView guide = guideShown(nav, "1");
		GuideItem item = (GuideItem) guide.getAdapter().getItem(0);
		shadowOf(nav).clearNextStartedActivities();

		// The listener is called directly with a null view. In the dialog, item 0 adds the
		// programme to a calendar and item 1 shares it.
		guide.getOnItemLongClickListener().onItemLongClick(guide, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent calendar = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		// The title joins the channel name, "Alpha News" for channel 1, with the programme title.
		assertEquals("Alpha News - " + item.title, calendar.getStringExtra("title"));
		assertEquals(item.start, calendar.getLongExtra("beginTime", 0));
		assertEquals(item.finish, calendar.getLongExtra("endTime", 0));

		guide.getOnItemLongClickListener().onItemLongClick(guide, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The send intent comes wrapped in a chooser, which holds it under EXTRA_INTENT.
		Intent share = shadowOf(nav).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(item.title, share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Channel: Alpha News"));
	}
}
