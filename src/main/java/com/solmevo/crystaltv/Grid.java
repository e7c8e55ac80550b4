/*
 * Shows every channel of the shared playlist as a grid of Preview tiles and switches between a
 * progress view, a no-network label and the grid as playlist events arrive. Playlist callbacks
 * reach the views only through prebuilt Runnables posted to the UI thread. Tiles update only while
 * the grid is idle: scrolling stops the visible ones and settling starts them again. onResume
 * registers with the playlist and binds a fresh adapter; onPause stops every tile ever created,
 * detaches the adapter, frees preview memory and unregisters.
 */
package com.solmevo.crystaltv;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView.ScaleType;

import com.solmevo.video.R;

import java.util.ArrayList;
import java.util.List;

public class Grid extends PaymentActivity implements
	Playlist.PlaylistEventsListener {
	
	private GridView grid;
	private Playlist playlist;
	private View progress;
	private View noNetworkLabel;
	/**
	 * Every Preview the adapter has created, visible or not, so onPause can stop them all.
	 */
	private List<Preview> usedPreviews = new ArrayList<Preview>();
	private int subViewWidth = 0;
	private int subViewHeight = 0;
	/**
	 * Written by the scroll listener and read in getView to decide whether a newly bound tile
	 * starts updating.
	 */
	private volatile int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.grid);

    	final DisplayMetrics metrics = getResources().getDisplayMetrics();
    	// Each tile is 45% of the screen width in a 4:3 shape; a 1080 px wide screen gives 486 ×
    	// 364, since 486 × 3 / 4 truncates 364.5.
    	this.subViewWidth = (int) (metrics.widthPixels * .45);
    	this.subViewHeight = this.subViewWidth*3/4;
        this.grid = (GridView) findViewById(R.id.grid);
        this.progress = findViewById(R.id.gridProgress);
        this.noNetworkLabel = findViewById(R.id.gridNoNetworkLabel);
        this.playlist = Playlist.getSharedInstance();
        grid.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
					Grid.this.scrollState = scrollState;
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					startUpdateVisiblePreviews();
				} else {
					// Child indexes count from the first visible item: with positions 4 to 9 on
					// screen, children 0 to 5 are stopped.
					for (int viewIndex = 0; viewIndex <=
						(grid.getLastVisiblePosition() -
						grid.getFirstVisiblePosition()); viewIndex++) {
						Preview p = (Preview)grid.getChildAt(viewIndex);
						p.stopUpdates();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
    }

	private void startUpdateVisiblePreviews() {
		for (int viewIndex = 0; viewIndex <=
			(grid.getLastVisiblePosition() -
			grid.getFirstVisiblePosition()); viewIndex++) {
			Preview p = (Preview)grid.getChildAt(viewIndex);
			p.startUpdates();
		}
	}
	
	private final Runnable onPlaylistExceptionHandler = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.INVISIBLE);
			noNetworkLabel.setVisibility(View.VISIBLE);
			grid.setVisibility(View.INVISIBLE);
		}
	};
	
	@Override
	public void onPlaylistException(Exception e) {
		runOnUiThread(this.onPlaylistExceptionHandler);
	}
	
	private final Runnable onPlaylistUpdateStartHandler = new Runnable() {
		@Override
		public void run() {
			// The grid is hidden only when the playlist is outdated or not ready; a current, ready
			// playlist stays on screen while it refreshes.
			if (Playlist.getSharedInstance().isOutdated() ||
				!Playlist.getSharedInstance().isReady()) {
				grid.setVisibility(View.INVISIBLE);
				noNetworkLabel.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onPlaylistUpdateStart() {
		runOnUiThread(this.onPlaylistUpdateStartHandler);
	}
	
	private final Runnable onPlaylistParsedHandler = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.INVISIBLE);
			noNetworkLabel.setVisibility(View.INVISIBLE);
			grid.setVisibility(View.VISIBLE);
			// The adapter is created on the first parse and only refreshed after that.
			if (grid.getAdapter()==null) {
				grid.setAdapter(new PreviewsAdapter());
			} else {
				((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
			}
			// Restarts updates on the visible tiles, as when a scroll settles.
			startUpdateVisiblePreviews();
		}
	};
	
	@Override
	public void onPlaylistParsed() {
		runOnUiThread(this.onPlaylistParsedHandler);
	}

	@Override
	public void onGuideStateChanged(Guide g) {
	}
	
	@Override
	public void onPlaylistLogosSetUpdated() {
	}
	
	public class PreviewsAdapter extends BaseAdapter {

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return playlist.getChannels().size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return playlist.getChannels().get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Preview preview;
			if (convertView!=null && convertView instanceof Preview) {
				preview = (Preview)convertView;
			} else {
				preview = new Preview(Grid.this);
				
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(subViewWidth, subViewHeight);
				
				preview.setLayoutParams(lp);
				preview.picture.setAdjustViewBounds(true);
				preview.picture.setScaleType(ScaleType.FIT_XY);
				
				preview.label.setVisibility(View.INVISIBLE);
				
				usedPreviews.add(preview);
			}
			
			preview.setHost(Grid.this);
			Channel c = null;
			// If the playlist shrank after getCount, the lookup fails, a refresh is requested and
			// the tile is bound to a null channel.
			try {
				c = playlist.getChannels().get(position);
			} catch ( IndexOutOfBoundsException e )
			{
				((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
			}
			
			preview.setChannel(c);
			
			// While the user scrolls, rebound tiles stay idle until the scroll listener restarts
			// them.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				preview.startUpdates();
			}

			preview.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					// The channel is looked up by position when clicked, not when bound, so it
					// reflects the playlist at click time; a position past its end opens nothing.
					if (position < playlist.getChannels().size())
						onOpenChannel(playlist.getChannels().get(position));
				}});
			return preview;
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.playlist.addListener(this);
		// A new adapter on each resume, because onPause sets the adapter to null.
		this.grid.setAdapter(new PreviewsAdapter());
	}

	@Override
	protected void onPause() {
		super.onPause();

		for (Preview p:usedPreviews)
			p.stopUpdates();
		usedPreviews.clear();
		
		// Detaching the adapter takes the tiles out of the grid before the playlist frees preview
		// memory.
		grid.setAdapter(null);
		
		playlist.freePreviewsMemory();
		playlist.removeListener(this);
	}

	private final Runnable onPaidPlaylistUpdateHandler = new Runnable() {

		@Override
		public void run() {
			// Unlike the update-start handler, this shows progress without checking the playlist
			// state.
			noNetworkLabel.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
			grid.setVisibility(View.INVISIBLE);
		}};
	@Override
	public void onPaidPlaylistUpdate() {
		runOnUiThread(onPaidPlaylistUpdateHandler);
	}
}
