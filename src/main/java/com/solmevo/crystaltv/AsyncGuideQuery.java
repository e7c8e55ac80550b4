/*
 * A Runnable that runs one where clause against the guide database of each ready channel, in
 * playlist order, and streams each channel's results to a listener as a separate chunk sorted by
 * start time. onQueryEnd follows the last chunk unless cancel was called. cancel may come from
 * another thread, hence the volatile flag, and it only takes effect at the next check.
 */
package com.solmevo.crystaltv;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.List;

public class AsyncGuideQuery implements Runnable {
  private volatile boolean cancelled = false;
  
  public static interface Listener {
    void onNewChunk(List<GuideItem> chunk);
    void onQueryEnd();
  }
  
  String whereClause;
  String[] selectionArgs;
  Listener listener;
  
  public AsyncGuideQuery(String whereClause, String[] selectionArgs, Listener listener) {
    this.whereClause = whereClause;
    this.selectionArgs = selectionArgs;
    this.listener = listener;
  }
  
  public void cancel() {
    cancelled = true;
  }
  
  @Override
  public void run() {
    for (Channel chan : Playlist.getSharedInstance().getChannels()) {
      // Cancel is checked between channels and again before a chunk is passed on.
      if (cancelled)
        break;
      
      // Channels whose guide is not READY produce no chunk.
      if (chan.guide.getState() == Guide.State.READY) {
        Cursor c = null;
        try {
          c = Base.getInstance().queryAttached(chan.getId(), "programs", Base.ATTACHED_SELECTABLE_COLUMNS, whereClause, selectionArgs, null, null, "start ASC", null);
          if (listener != null && !cancelled)
            listener.onNewChunk(Base.drainCursor(c, chan.getId()));
        } catch (SQLiteException e) {
          // ok, do nothing
        } catch (IllegalStateException e) {
          // the database may already be closed
        } finally {
          if (c != null)
            c.close();
          
          // Runs even when the query failed, so the channel alias does not stay attached to the
          // shared database.
          Base.getInstance().detach(chan.getId());
        }
      }
    }
    
    if (listener != null && !cancelled)
      listener.onQueryEnd();
  }
}
