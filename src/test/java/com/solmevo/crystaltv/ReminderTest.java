/*
 * Checks reminder alarms set through the application. The first test sets an alarm for a
 * programme, fires it, and expects a notification whose text is the programme title and whose tap
 * opens Navigator. The second stores a star the way an older build did, reruns the application's
 * onCreate as that upgrade, and expects the alarm to sit exactly at the programme's start.
 */
package com.solmevo.crystaltv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 8: the alarm a star sets posts a notification with the programme that opens Navigator. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void alarmPostsNotificationOpeningNavigator() {
		AndroidTVApplication app = (AndroidTVApplication) RuntimeEnvironment.getApplication();
		GuideItem item = new GuideItem();
		item.channelId = "6";
		item.title = "Ocean Sounds";
		// One hour ahead keeps the alarm in the future.
		item.start = System.currentTimeMillis() + 3600000;
		// As starring a programme to come sets it (GuideItemsAdapter).
		app.setAlarmForItem(item.getId(), item.start, item.toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next scheduled alarm is fired at once instead of waited for; idling then runs the
		// work it posted.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Ocean Sounds", shadowOf(n).getContentText().toString());
		assertEquals(Navigator.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void starOfAnOlderBuildKeepsItsAlarmAtItsStart() {
		AndroidTVApplication app = (AndroidTVApplication) RuntimeEnvironment.getApplication();
		long start = System.currentTimeMillis() + 7200000;
		// The older build kept the star as starred = 1 on the programs row itself.
		Base.getInstance().getWritableDatabase().execSQL("INSERT INTO programs (channel, title, start, finish, starred)"
				+ " VALUES (?, ?, ?, ?, 1)", new Object[] {"6", "Ocean Sounds", start, start + 3600000});
		app.getSharedPreferences("atv_prefs", Context.MODE_PRIVATE).edit().putInt("lastRunnedBuild", 265).commit();
		// The start that upgrades from that build moves the stars out of the programs table.
		app.onCreate();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The moved star must schedule its alarm at the programme's start, two hours ahead, not at
		// the time of the upgrade.
		assertEquals(start, alarms.peekNextScheduledAlarm().triggerAtTime);
	}
}
