/*
 * Turns the guide's day start times into a strip of weekday labels and highlights one selected day
 * and one current day. Counts and items come from getBeginningsOfDaysMillis, and a null array
 * gives zero items.
 */
package com.solmevo.crystaltv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmevo.video.R;

import java.util.Calendar;

public class DayItemGalleryAdapter extends BaseAdapter {
	private final Guide guide;
	private final String[] dayNames;

	private int current;
	private int selected;

	public DayItemGalleryAdapter(Context context, Guide guide) {
		this.guide = guide;
		this.dayNames = context.getResources().getStringArray(R.array.daysOfWeek);
	}

	@Override
	public int getCount() {
		return this.guide.getBeginningsOfDaysMillis()!=null?this.guide.getBeginningsOfDaysMillis().length:0;
	}

	@Override
	public Object getItem(int position) {
		return this.guide.getBeginningsOfDaysMillis()!=null?new Long(this.guide.getBeginningsOfDaysMillis()[position]):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Only a LinearLayout is reused; anything else is inflated fresh from day_item.
		if (convertView!=null && convertView instanceof LinearLayout){
			view = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.day_item, null);
		}
		TextView txt = (TextView)view.findViewById(R.id.dayTitle);
		txt.setTextSize(16);
		Calendar cal = Calendar.getInstance();
		// A missing array or an out-of-range position gives a plain background and an early
		// return, which keeps any text left in a recycled view.
		try {
			cal.setTimeInMillis(this.guide.getBeginningsOfDaysMillis()[position]);
		} catch (ArrayIndexOutOfBoundsException e) {
			view.setBackgroundResource(0);
			return view;
		} catch (NullPointerException e2) {
			view.setBackgroundResource(0);
			return view;
		}
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dayNames must list Sunday
		// first; Monday gives 2, so index 1.
		txt.setText(this.dayNames[dayOfWeek-1]);
		// Selected wins over current; both fields start at 0, so position 0 is drawn as selected
		// until changed.
		if (position!=this.selected) {
			if (position!=this.current) {
				view.setBackgroundResource(0);
			} else {
				view.setBackgroundResource(R.drawable.datebutton_current);
			}
		} else {
			view.setBackgroundResource(R.drawable.datebutton);
		}
		return view;
	}

	/**
	 * Neither setter redraws anything; the caller must notify the adapter for the highlight to
	 * move.
	 */
	public void selectItem(int pos) {
		selected = pos;
	}

	public void selectCurrent(int pos) {
		current = pos;
	}
}
