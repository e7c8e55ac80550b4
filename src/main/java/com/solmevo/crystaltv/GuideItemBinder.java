/*
 * Binds rows of a programs cursor into list views for SimpleCursorAdapter: a channel logo, a line
 * with the start time and title, a progress bar for a running program, and a star checkbox.
 * Starring writes the starred flag to the programs table and sets or cancels an alarm through the
 * application object.
 */
package com.solmevo.crystaltv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

import java.text.DateFormat;
import java.util.Calendar;

class GuideItemBinder implements SimpleCursorAdapter.ViewBinder {
	private DateFormat dateFormat = DateFormat.getTimeInstance();

	/**
	 * Replaces the default-locale time format used for the start column.
	 */
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	/**
	 * Always returns true, so the adapter never applies its own binding. The title column's view
	 * is left as it is, because the title is shown in the start line instead.
	 */
	@Override
	public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
		switch (columnIndex) {
			case Base.PROGRAMMS_INDEX_CHANNEL: {
				String channelId = cursor.getString(columnIndex);
		
				Channel c = Playlist.getSharedInstance().getChannelById(channelId);
				// Channels that aren't in the playlist, or that have no logo, get the default
				// drawable.
				if (c != null && c.logo != null) {
					((ImageView) view).setImageBitmap(c.logo);
				} else {
					((ImageView) view).setImageResource(R.drawable.default_logo);
	        	}
				break;
			}
			case Base.PROGRAMMS_INDEX_TITLE:
				// title
				break;
			case Base.PROGRAMMS_INDEX_START: {
				try {
					long startTime = cursor.getLong(columnIndex);
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(startTime);
				
					((TextView) view).setText(String.format("%s %s", dateFormat.format(c.getTime()),
							cursor.getString(Base.PROGRAMMS_INDEX_TITLE)));
				} catch (SQLiteException ex) {
					((TextView) view).setText("");
				}
				
				break;
			}
			case Base.PROGRAMMS_INDEX_FINISH: {
				try {
					// Reads start from the same row; the bar shows the elapsed share. E.g. 10:00
					// to 11:00 at 10:15 gives max 3600000 and progress 900000, a quarter. A
					// program not yet started hides the bar but keeps its space.
					long startTime = cursor.getLong(Base.PROGRAMMS_INDEX_START);
					long finishTime = cursor.getLong(columnIndex);
					long currentTime = Calendar.getInstance().getTimeInMillis();
					
					if (startTime <= currentTime) {
						ProgressBar pb = (ProgressBar) view;
						pb.setIndeterminate(false);
						
						pb.setMax((int)(finishTime - startTime));
						pb.setProgress((int)(currentTime - startTime));
						pb.setVisibility(View.VISIBLE);						
					} else {
						view.setVisibility(View.INVISIBLE);
					}
				} catch (SQLiteException ex) {
					view.setVisibility(View.INVISIBLE);
				}
				
				break;
			}
					
			case Base.PROGRAMMS_INDEX_STARRED: {
				CheckBox star = (CheckBox)view;
				star.setChecked(cursor.getInt(Base.PROGRAMMS_INDEX_STARRED) == 1);
				
				String channelId = cursor.getString(Base.PROGRAMMS_INDEX_CHANNEL);
				Channel c = Playlist.getSharedInstance().getChannelById(channelId);
				
				String title = (c != null ? c.name : channelId) + " : " + cursor.getString(Base.PROGRAMMS_INDEX_TITLE);
					
				// One shared listener; the row's item comes from the parent's tag at click time,
				// not from this cursor.
				star.setOnClickListener(onStarClickListener);
				break;
			}	
		}
		
		return true;
	}
	
	private final View.OnClickListener onStarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox)v;
			try {
				// Needs the parent to be a RelativeLayout tagged with the row's GuideItem.
				GuideItem item = (GuideItem)((RelativeLayout) v.getParent()).getTag();
				
				long currentTime = Calendar.getInstance().getTimeInMillis();
				SQLiteDatabase db = Base.getInstance().getWritableDatabase();
				
				ContentValues values = new ContentValues();
				values.put("starred", cb.isChecked() ? 1 : 0);
				// Rows are keyed by channel and start.
				db.update("programs", values, "channel = ? AND start = ?", new String[] { item.channelId, String.valueOf(item.start) });
				
				AndroidTVApplication application = (AndroidTVApplication)(v.getContext().getApplicationContext());
				// Sets an alarm only for checked programs that start in the future, keyed by
				// channelId plus start; unchecking, or a program that has already started, cancels
				// it.
				if (cb.isChecked() && item.start > currentTime) {
					application.setAlarmForItem(item.getId(), item.start, item.toString());
				} else {
					application.cancelAlarmForItem(item.getId());
				}		
				
				cb.invalidate();
			} catch (SQLiteException ex) {
				Toast.makeText(v.getContext(), "Failed to star item", Toast.LENGTH_LONG).show();
				MemLog.e("ctv", "Failed to star item", ex);
			}
		}
	};

}
