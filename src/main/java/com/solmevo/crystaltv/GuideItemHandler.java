/*
 * Shows a two-entry action dialog when a guide row is long-pressed, then either opens a calendar
 * event editor filled with the program's times or shares the program as plain text through the
 * system chooser. The long press records the row position in a field, and the dialog listener
 * later reads the item at that position from the list's adapter, so the two steps share that one
 * piece of state. When the playlist has a current channel, its name is added to both the event
 * title and the shared text.
 */
package com.solmevo.crystaltv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solmevo.video.R;

import java.util.Calendar;

public class GuideItemHandler implements AdapterView.OnItemLongClickListener
{
	/**
	 * The list whose adapter supplies the items; its context is also used to start the activities.
	 */
	private ListView list = null;
	/**
	 * Position of the last long-pressed row, or -1 before any long press; both send methods read
	 * the adapter at this position, so it must be set before they run.
	 */
	private int longClickedItemPos = -1;
	
	public GuideItemHandler(ListView viewIn)
	{
		list = viewIn;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int pos, long id)
	{
		// Stored before the dialog is shown because onClick only receives the index of the dialog
		// entry, not the row.
		longClickedItemPos = pos;
		Context c = adapterView.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(R.string.AndroidProgramItemActionSelect);
		
		// The order of this array fixes the indices handled in onItemSendToListener: entry 0 is
		// the calendar action and entry 1 is share.
		SelectionListItem items[] = new SelectionListItem[] {
				new SelectionListItem(android.R.drawable.ic_menu_my_calendar,
						c.getString(R.string.AndroidProgramItemActionCreateEvent)),
				new SelectionListItem(android.R.drawable.ic_menu_share,
						c.getString(R.string.AndroidProgramItemActionShare)),
		};
		
		builder.setAdapter(new SelectionListAdapter(c, R.string.Comments, items), onItemSendToListener);
		
		AlertDialog dlg = builder.create();
		dlg.show();
		// Returning true consumes the long press, so no normal item click follows it.
		return true;
	}
	
	private final DialogInterface.OnClickListener onItemSendToListener = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int item) 
		{
			// Indices follow the items array in onItemLongClick; any other value does nothing.
			switch (item)
			{
			case 0:
				sendToCalendar();
				break;
			case 1:
				sendToAsText();
				break;
			}
		}
	};
	
	private void sendToAsText()
	{
		Context c = list.getContext();
		GuideItem item = (GuideItem)list.getAdapter().getItem(longClickedItemPos);
		Calendar calendar = Calendar.getInstance();
		// item.start is in epoch milliseconds and is rendered in the device locale.
		calendar.setTimeInMillis(item.start);
		String formattedStart = calendar.getTime().toLocaleString();
		
		String title = item.title;
		String description = item.subtitle;
		
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The format string receives five arguments in this order: title, subtitle (empty when
        // null), current channel name (empty when there is none), formatted start and app name.
        sendIntent.putExtra(Intent.EXTRA_TEXT, 
                            String.format(c.getString(R.string.AndroidProgramItemShareText),
                                            title, 
                                            description == null ? "" : description, 
                                            Playlist.getSharedInstance().getCurrent() == null ? "" :
                                            Playlist.getSharedInstance().getCurrent().name, 
                                            formattedStart,
                                            c.getString(R.string.AppName)));
        Intent chooser = Intent.createChooser(sendIntent, 
        										c.getString(R.string.AndroidProgramItemActionShare));
        // If no activity can handle the chooser, the failure is ignored without feedback.
        try {
        c.startActivity(chooser);
        }
        catch (ActivityNotFoundException e)
        {}
	}
	
	private void sendToCalendar()
	{
		Context c = list.getContext();
		GuideItem item = (GuideItem)list.getAdapter().getItem(longClickedItemPos);
       Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        // With current channel "News 24" and item title "Weather", the event title is "News 24 -
        // Weather"; with no current channel it is just "Weather".
        intent.putExtra("title", 
        		(Playlist.getSharedInstance().getCurrent() == null ? "" :
        		Playlist.getSharedInstance().getCurrent().name + " - ") +
        		item.title);
        intent.putExtra("description", item.subtitle);
       // beginTime and endTime carry the item's start and finish in milliseconds.
       intent.putExtra("beginTime", item.start);
       intent.putExtra("endTime", item.finish);
        try{
        	c.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
        	// Shown when no installed app handles the event edit intent.
        	Toast.makeText(c, "Sorry, this device doesn't support Google Calendar", Toast.LENGTH_LONG).show();
        }
	}
}
