/*
 * Feeds guide programs into a list. Each row shows the start date and title, the channel logo, a
 * progress bar for a program already under way, and a star checkbox. Row views are reused through
 * a Holder kept as the view tag, and the holder's item is refreshed on every bind so the star
 * listener acts on the program now shown. Toggling a star updates the application's starred map,
 * sets or cancels an alarm and saves the starred set. setItems swaps the list without notifying,
 * so callers call notifyDataSetChanged themselves.
 */
package com.solmevo.crystaltv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmevo.video.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class GuideItemsAdapter extends BaseAdapter
{
	/**
	 * Caches a row's child views plus the program the row currently shows; other classes read item
	 * from a row's tag.
	 */
	public class Holder
	{
		CheckBox star;
		ImageView icon;
		TextView description;
		ProgressBar progress;
		GuideItem item;
	}

	/**
	 * volatile so a list swapped in by setItems is seen by the next read; the search screen also
	 * appends chunks to the list returned by getItems.
	 */
	private volatile List<GuideItem> items = null;
	/**
	 * Formats a start as day.month hour:minute, e.g. 5 March at 20:30 becomes "05.03 20:30".
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm");

	public GuideItemsAdapter( List<GuideItem> itemsIn )
	{
		super();
		items = itemsIn;
	}

	public void setItems( List<GuideItem> itemsIn )
	{
		items = itemsIn;
	}

	public List<GuideItem> getItems()
	{
		return items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View retv = convertView;
		Holder h = null;
		
		GuideItem gi = items.get(position);
		
		// A recycled view that is not a LinearLayout is not reused, and a new row is inflated
		// instead.
		if ( ( convertView == null ) || !( convertView instanceof LinearLayout ) )
		{
			LayoutInflater inflater = ( LayoutInflater ) parent.getContext().getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
            retv = inflater.inflate(R.layout.tv_guide_summary_item, null);
    		h = new Holder();
    		h.star = ( CheckBox ) retv.findViewById(R.id.summaryItemStar);
    		h.icon = ( ImageView ) retv.findViewById(R.id.summaryItemIcon);
    		h.description = ( TextView ) retv.findViewById(R.id.summaryItemDescription);
    		h.progress = ( ProgressBar ) retv.findViewById(R.id.summaryItemProgress);
    		h.item = gi;
    		h.star.setOnClickListener(onStarClickListener);
    		retv.setTag(h);
		}
		else
		{
			h = ( Holder ) convertView.getTag();
			// A reused row must get the new item, or its star would act on the program it showed
			// before.
			h.item = gi;
		}
		
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(gi.start);
		
		h.description.setText(String.format("%s %s", dateFormat.format(cl.getTime()), gi.title));

		Channel associatedChannel = Playlist.getSharedInstance().getChannelById(gi.channelId);
		// Falls back to the bundled default logo when the channel is unknown or has no bitmap.
		if ( associatedChannel != null && associatedChannel.logo != null )
		{
			h.icon.setImageBitmap(associatedChannel.logo);
		}
		else
		{
			h.icon.setImageResource(R.drawable.default_logo);
		}
		
		long now = Calendar.getInstance().getTimeInMillis();
		// For a started program, max is its length and progress the time elapsed: start 10:00,
		// finish 11:00, now 10:15 gives max 3,600,000 and progress 900,000, a quarter full. The
		// int casts keep spans exact up to about 24.8 days.
		if ( gi.start <= now )
		{
			h.progress.setIndeterminate( false );
			h.progress.setMax( (int) (gi.finish - gi.start) );
			h.progress.setProgress( (int) (now - gi.start) );
			h.progress.setVisibility(ProgressBar.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the bar's space, so rows keep the same height.
			h.progress.setVisibility( ProgressBar.INVISIBLE );
		}
		
		String itemId = gi.getId();
		AndroidTVApplication crystalTv = (AndroidTVApplication) parent.getContext().getApplicationContext();
		// Recomputed from the application's map on every bind, since a reused row still carries
		// the previous item's checked state.
		h.star.setChecked(crystalTv.starredItems.containsKey(itemId));
		
		return retv;
	}
	
	// Star toggled
	private final View.OnClickListener onStarClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			CheckBox star = (CheckBox) v;
			AndroidTVApplication crystalTv = (AndroidTVApplication) v.getContext().getApplicationContext();
			
			// The holder is read from the checkbox's direct parent, so the star must sit directly
			// inside the view that carries the tag.
			Holder h = (Holder) ((RelativeLayout)v.getParent()).getTag();
			long now = Calendar.getInstance().getTimeInMillis();
			
			if ( star.isChecked() )
			{
				crystalTv.starredItems.put(h.item.getId(), h.item);
				// An alarm is set only for items that have not started yet. Unchecking removes
				// the entry and cancels its alarm.
				if (h.item.start > now)
					crystalTv.setAlarmForItem(h.item.getId(), h.item.start, h.item.toString());
			}
			else
			{
				crystalTv.starredItems.remove(h.item.getId());
				crystalTv.cancelAlarmForItem(h.item.getId());
			}
			// Saved after either branch, so the stored set follows every toggle.
			crystalTv.saveStarred();
			star.invalidate();
		}
	};
}
