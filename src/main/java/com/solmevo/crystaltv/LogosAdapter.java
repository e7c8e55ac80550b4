/*
 * Supplies one row per channel of the shared playlist, showing its logo or a default bitmap, a
 * highlight background on the current channel and a lock icon when access is not granted. Count
 * and items are read from the playlist on every call rather than copied, so the adapter follows
 * the playlist as it changes. Rows are reused through a Holder kept in the view tag.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solmevo.video.R;

public class LogosAdapter extends BaseAdapter
{
	/**
	 * Decoded once in the constructor; stays null if decoding runs out of memory.
	 */
	private Bitmap defaultBitmap = null;
	
	public LogosAdapter(Context c)
	{
		super();
		try
		{
			defaultBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_logo);
		}
		catch (OutOfMemoryError err)
		{
			defaultBitmap = null;
		}
	}
	
	@Override
	public int getCount()
	{
		return Playlist.getSharedInstance().getChannels().size();
	}

	@Override
	public Object getItem(int position)
	{
		return Playlist.getSharedInstance().getChannels().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private class Holder
	{
		ImageView logo;
		ImageView lock;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder h;
		FrameLayout view;
		// Only a FrameLayout is reused, matching the cast applied to newly inflated rows.
		if (convertView != null && convertView instanceof FrameLayout)
		{
			view = (FrameLayout) convertView;
			h = (Holder) view.getTag();
		}
		else
		{
			// The parent's context must be an Activity for this cast and for its inflater.
			Activity a = (Activity)parent.getContext();
			// Passing the parent with false applies its layout params without attaching the row.
			view = (FrameLayout)a.getLayoutInflater().inflate( R.layout.logo_item, parent, false );
			h = new Holder();
			h.logo = (ImageView) view.findViewById(R.id.logoItemLogo);
			h.lock = (ImageView) view.findViewById(R.id.logoItemLock);
			view.setTag(h);
		}

		Channel c = null;
		try
		{
			c = Playlist.getSharedInstance().getChannels().get(position);
		}
		catch ( IndexOutOfBoundsException exc )
		{
			// Liste modifiée de manière non synchronisée avec la vue !
			notifyDataSetChanged();
			// Returns the row unfilled for the stale position, as the list needs a view.
			// notifyDataSetChanged makes the list fetch the count again.
			return view;
		}
		
		Bitmap bmpToShow;
		if ( c.logo != null )
		{
			bmpToShow = c.logo;
		}
		else
		{
			bmpToShow = defaultBitmap;
		}

		if (bmpToShow == null)
		{
			bmpToShow = defaultBitmap;
		}
		h.logo.setImageBitmap(bmpToShow);

		// isCurrent takes the position, so adapter positions must follow the playlist order.
		if (Playlist.getSharedInstance().isCurrent(position))
			h.logo.setBackgroundResource(R.drawable.channelbutton);
		else
			h.logo.setBackgroundDrawable(null);
		
		// The lock shows only for a channel whose access is not granted.
		if ( c != null && !c.accessGranted() )
		{
			h.lock.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			h.lock.setVisibility(ImageView.INVISIBLE);
		}
		
		return view;
	}
}
