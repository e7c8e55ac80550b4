/*
 * Adapter that draws each SelectionListItem as an action_item row with its name and icon.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmevo.video.R;

public class SelectionListAdapter extends ArrayAdapter<SelectionListItem> {

	/**
	 * textViewResourceId goes only to ArrayAdapter; getView inflates action_item itself.
	 */
	public SelectionListAdapter(Context context, int textViewResourceId, SelectionListItem[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null || !(view instanceof LinearLayout)) { // Convert view вообще не обязан быть LL.
			// The cast requires the adapter's context to be an Activity; any other Context throws
			// ClassCastException here.
			LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
			view = vi.inflate(R.layout.action_item, parent, false);
		}
		
		// The row is filled on every call, recycled or new, so no text or icon from an earlier
		// item remains.
		TextView label = (TextView) view.findViewById(R.id.action_text);
		SelectionListItem data = getItem(position);
		label.setText(data.name);
		ImageView icon = (ImageView) view.findViewById(R.id.action_icon);
		icon.setImageResource(data.iconResId);
		
		return view;
	}
}
