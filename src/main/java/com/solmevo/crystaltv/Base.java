/*
 * A SQLiteOpenHelper singleton for the main "atv" database, whose schema comes from a string
 * resource of newline-separated statements. Program guides live in separate per-channel files
 * named "<id>.db" in the same folder. queryAttached attaches one of them as channel<id> and
 * queries it, and the caller must call detach afterwards, as AsyncGuideQuery does. getInstance
 * builds a new helper when the database it returns reports not open, so callers should fetch the
 * instance fresh rather than keep it. initInstance must run before getInstance.
 */
package com.solmevo.crystaltv;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Base extends SQLiteOpenHelper {

	/**
	 * Moving from version 1 triggers onUpgrade, which rebuilds the programs table.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "atv";
	
	private static Base INSTANCE;
	private final Context context;
	
	private String schemaSQL = null;
	private String dbPath;

	private Base(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.schemaSQL = context.getString(R.string.db_schema);
		// The database folder with a trailing slash, so channel id "7" maps to "<folder>/7.db".
		dbPath = context.getDatabasePath(DATABASE_NAME).getParent() + "/";		
	}
	
	public String getDbPath() {
		return dbPath;
	}
	
	public static void initInstance(Context ctx) {
		// Does nothing once an instance exists, so a later Context is ignored.
		if (INSTANCE == null)
			INSTANCE = new Base(ctx);
	}
	
	public synchronized void close() {
		// Clearing the field lets initInstance build a new helper later. A helper that getInstance
		// has already replaced leaves the field to its successor.
		if (INSTANCE == this) INSTANCE = null;
		super.close();
	}
	
	public static Base getInstance() {
    if (!INSTANCE.getReadableDatabase().isOpen()) {
      Base old = INSTANCE;
      INSTANCE = new Base(old.context);
      old.close();
    }

		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
    // The whole schema runs in one transaction; on SQLException it is never marked successful, so
    // every statement rolls back.
    db.beginTransaction();
		try {
			execMultipleSQL(db, schemaSQL.split("\n"));

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			MemLog.e("ctv", "Base: onCreate(): Error creating tables and debug data" + e.toString());
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only versions below 2 are handled: programs is dropped and the full schema runs again.
		if (oldVersion < 2)	{
		  // drop
		  db.execSQL("DROP TABLE programs");

		  // re-create
      onCreate(db);
		}
	}
	
	private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		for (String s : sql) {
			// Each non-blank line is one statement; blank lines are skipped.
			if (s.trim().length() > 0) db.execSQL(s);
		}
	}		
	
  public static void closeInstance() {
    if (INSTANCE != null) 
      INSTANCE.close();
  }
  
  public static final String[] PROGRAMS_SELECTABLE_COLUMNS =
    { BaseColumns._ID, "channel", "title", "subtitle", "start", "finish", "starred" };
  
  /**
   * Positions within PROGRAMS_SELECTABLE_COLUMNS.
   */
  public static final int PROGRAMMS_INDEX_ID       = 0;
  public static final int PROGRAMMS_INDEX_CHANNEL  = 1;
  public static final int PROGRAMMS_INDEX_TITLE    = 2;
  public static final int PROGRAMMS_INDEX_SUBTITLE = 3;
  public static final int PROGRAMMS_INDEX_START    = 4;
  public static final int PROGRAMMS_INDEX_FINISH   = 5;
  public static final int PROGRAMMS_INDEX_STARRED  = 6;

  /**
   * drainCursor reads these by position 0 to 3 in this order, so reordering them breaks it.
   */
  public static String[] ATTACHED_SELECTABLE_COLUMNS =
    { "title", "subtitle", "start", "finish" };
  
  public Cursor queryAttached(String attachChannelId, String table, String[] columns, String selection,
				String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
			Cursor res = null;
			String channelDbPath = String.format("%s%s.db", dbPath, attachChannelId);
			
      // With no channel file nothing is attached and null is returned; drainCursor turns that into
      // an empty list.
      if (new File(channelDbPath).exists()) {
        try {
          // An attach failure is only logged; the query is still tried, and its failure also
          // leaves null.
          getWritableDatabase().execSQL(String.format("ATTACH DATABASE \"%s\" as channel%s", channelDbPath, attachChannelId));
        } catch (SQLiteException e) {    	
          MemLog.e("ctv", "Error attaching db: ", e);        
        }
        try {
          // Qualifies the table with the alias, e.g. id "7" and "programs" give
          // "channel7.programs".
          String s = "channel" + attachChannelId + "." + table;    
          res = getReadableDatabase().query(s, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLiteException e) {    	
          MemLog.e("ctv", "Error querying db: ", e);        
        }
      }
			return res;
		}

  
  public void detach(String attachChannelId){
  	String channelDbPath = String.format("%s%s.db", dbPath, attachChannelId);
  	// Detaches only when the file exists, the same condition under which queryAttached attached
  	// it.
  	if (new File(channelDbPath).exists()) {
    	try {
  			getWritableDatabase().execSQL(String.format("DETACH DATABASE channel%s", attachChannelId));
      } catch (SQLiteException e) {
      	MemLog.e("ctv", "Error detaching db: ", e);
      }
  	}
  }  
  
  /**
   * A null or empty cursor yields an empty list. The cursor is not closed here; the caller owns
   * it.
   */
  public static List<GuideItem> drainCursor(Cursor c, String attachChannelId) {
    List<GuideItem> res = new ArrayList<GuideItem>();
    if (c != null) {
      boolean ok = c.moveToFirst();
      while (ok && !c.isAfterLast()) {
        GuideItem gi = new GuideItem();
        gi.title = c.getString(0);
        gi.subtitle = c.getString(1);
        gi.start = c.getLong(2);
        gi.finish = c.getLong(3);
        gi.channelId = attachChannelId;
        
        res.add(gi);
        
        c.moveToNext();
      }
    }
    return res;
  }
}
