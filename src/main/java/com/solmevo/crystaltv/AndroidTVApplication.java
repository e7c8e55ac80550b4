/*
 * Sets up the process when it starts: it creates the billing service, loads the starred programme
 * list, initializes shared singletons and fills in the crash-report settings. It then runs
 * one-time upgrade steps chosen by the last build that ran, which is kept in the "atv_prefs"
 * preferences, and records the current build. Starred items live in an in-memory map that is saved
 * as serialized objects, and each item gets a wakeup alarm that AlarmReceiver shows as a
 * notification. A single-thread scheduler logs native heap size until terminate stops it.
 */
package com.solmevo.crystaltv;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;

import com.solmevo.billing.BillingService;
import com.evnezo.crashreporter.CrashReporter;
import com.evnezo.crashreporter.MemLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AndroidTVApplication extends Application {

    public static BillingService sBillingService;
    public static final ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) Executors
            .newScheduledThreadPool(1);
    /**
     * Keyed by GuideItem.getId(); the same id goes into the alarm data URI, so an item's alarm can
     * be found again to cancel.
     */
    HashMap<String, GuideItem> starredItems = new HashMap<String, GuideItem>();
    private static final String starredFileName = "starred";

    @Override
    public void onCreate() {
        super.onCreate();
        sBillingService = new BillingService();
        // Loaded before the migration below, which adds to this same map and then saves all of it.
        initStarred();
        Base.initInstance(getApplicationContext());
        ApplicationInfo.getInstance().setContext(this);
        ApplicationInfo.getInstance().registerScreenStateReceiver();

        MemLog.setDebug(ApplicationInfo.getInstance().isAppDebuggable());
        CrashReporter.CrashReportSettings.appBuild = String.valueOf(ApplicationInfo
                .getInstance().getAppBuild());
        CrashReporter.CrashReportSettings.deviceInfo = Uri
                .decode(Settings.deviceInfo);
        CrashReporter.CrashReportSettings.deviceUid = ApplicationInfo
                .getInstance().getUidString(false);
        CrashReporter.CrashReportSettings.priorityId = String
                .valueOf(10);
        CrashReporter.CrashReportSettings.projectId = String
                .valueOf(20);
        CrashReporter.CrashReportSettings.trackerId = String
                .valueOf(4);

        SharedPreferences settings = getSharedPreferences(
                "atv_prefs", Context.MODE_PRIVATE);
        // 0 means no build was recorded yet, so the prefs are cleared as a fresh start; any build
        // below 260 also drops guide timeouts and deletes the crystaltv folder on external
        // storage.
        int lastRunnedBuild = settings.getInt("lastRunnedBuild", 0);
        if (lastRunnedBuild == 0) settings.edit().clear().commit(); // remove garbage
        if (lastRunnedBuild < 260) {
            resetGuideUpdateTimeouts();
            try {
                rm_r(Environment.getExternalStorageDirectory() + "/crystaltv/");
            } catch (Exception e) {
                // ignore
            }
        }
        // Runs only when the last build was 260 to 268: future starred rows become GuideItems, the
        // alarm keyed by the row _id is cancelled and a new one is set under getId(), then the
        // table is dropped.
        if (lastRunnedBuild < 269 && lastRunnedBuild >= 260) {
            // migrate starred data from the old programs table
            SQLiteDatabase db;
            Cursor cursor = null;
            try {
                db = Base.getInstance().getWritableDatabase();
                cursor = db
                        .query("programs", new String[] { "channel", "title", "subtitle", "start", "finish", "_id" },
                                "start > ? AND starred=1",
                                new String[] { String.valueOf(System.currentTimeMillis()) }, null, null, "channel, start ASC");
                // moveToFirst is false on an empty result, which skips the loop; the map is still
                // saved and the table dropped.
                if (cursor.moveToFirst())
                    while (!cursor.isAfterLast()) {
                        GuideItem item = new GuideItem();
                        item.channelId = cursor.getString(0);
                        item.title = cursor.getString(1);
                        item.subtitle = cursor.getString(2);
                        item.start = cursor.getLong(3);
                        item.finish = cursor.getLong(4);
                        starredItems.put(item.getId(), item);
                        cancelAlarmForItem(String.valueOf(cursor.getInt(5)));
                        setAlarmForItem(item.getId(), item.start, item.toString());
                        cursor.moveToNext();
                    }
                saveStarred();
                db.execSQL("drop table programs");
            } catch (SQLiteException e) {
                return;
            } catch (IllegalStateException e) {
                return;
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        if (lastRunnedBuild < 270) {
            resetGuideUpdateTimeouts();
        }
                
        // Written only after the upgrade steps, so they don't run again on later starts.
        settings.edit().putInt("lastRunnedBuild", ApplicationInfo.getInstance().getAppBuild()).commit();
        
        // First log after 5 s, then every 5 s; the format prints bytes with grouping separators,
        // e.g. 12,345,678b.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                MemLog.i("ctv", String.format("native %,db", Debug.getNativeHeapSize()));
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS);

    }

    /**
     * Removes every key that contains lastGuideCheckedTimeMillis or guideHash anywhere in it; keys
     * come from a getAll snapshot and nothing changes until commit.
     */
    private void resetGuideUpdateTimeouts() {
        SharedPreferences prefs = getSharedPreferences("atv_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        for (String key : prefs.getAll().keySet())
            if (key.contains("lastGuideCheckedTimeMillis") || key.contains("guideHash")) ed.remove(key);
        ed.commit();       
    }

    @Override
    public void onTerminate() {
        terminate();
        super.onTerminate();
    }

    /**
     * Shuts down downloads, the database and the screen receiver, then stops the scheduler,
     * dropping any queued heap log.
     */
    void terminate() {
        MemLog.i("ctv","closing");
        DownloaderExecutor.getInstance().shutdown();
        Base.closeInstance();
        ApplicationInfo.getInstance().unregisterScreenStateReceiver();
        scheduler.shutdownNow();
    }

    @Override
    public void onLowMemory() {
        MemLog.e("ctv","low mem");
    }

    public void setAlarmForItem(String id, long at, String message) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setData(Uri.parse("atv://alarms/" + id));
        intent.putExtra("message", message);
        PendingIntent appIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), appIntent);
    }

    /**
     * Builds an intent that matches the one in setAlarmForItem (same class, data URI and request
     * code), so the matching PendingIntent is found and its alarm cancelled; extras don't count in
     * that match.
     */
    public void cancelAlarmForItem(String id) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setData(Uri.parse("atv://alarms/" + id));
        PendingIntent appIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(appIntent);
    }

    /**
     * Cancels and re-sets the alarm of every starred item in the in-memory map, using each item's
     * start time.
     */
    public void reassignAlarms() {
        for (GuideItem item : starredItems.values()) {
            cancelAlarmForItem(item.getId());
            setAlarmForItem(item.getId(), item.start, item.toString());
        }
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete fails on
     * a non-empty directory; failures are logged, not thrown.
     */
    private void rm_r(String dirstr) {
        File f = new File(dirstr);
        if (f.isDirectory()) {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++) {
                rm_r(f + "/" + files[i]);
            }
        }
        if (!f.delete()) {
            MemLog.e("ctv", "delete file failed " + f);
        }
    }

    /**
     * Reads GuideItems until the file stream reports no bytes available; a missing file or an
     * unreadable object ends loading and keeps whatever was read so far.
     */
    public void initStarred() {
        InputStream is = null;
        ObjectInputStream ois = null;
        try {
            is = openFileInput(starredFileName);
            ois = new ObjectInputStream(is);
            while (is.available() > 0) {
                GuideItem ci = (GuideItem) ois.readObject();
                starredItems.put(ci.getId(), ci);
            }
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (IOException e) {
            // file missing
            // ignore
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing to do
                }
            if (ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                    // nothing to do
                }
        }
    }

    /**
     * Rewrites the whole file with each map value in turn, in the format initStarred reads back;
     * an IO error is logged and leaves only what was written before it.
     */
    public void saveStarred() {
        OutputStream os = null;
        ObjectOutputStream oos = null;
        try {
            os = openFileOutput(starredFileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(os);
            for (String itemId : starredItems.keySet())
                oos.writeObject(starredItems.get(itemId));
        } catch (IOException e) {
            MemLog.e("ctv", "error saving starred list ", e);
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                    // nothing to do
                }
            if (oos != null)
                try {
                    oos.close();
                } catch (IOException e) {
                    // nothing to do
                }
        }
    }
}
