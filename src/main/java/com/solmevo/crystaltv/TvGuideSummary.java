/*
 * Lists guide items across channels for a time point the user picks with a seek bar, from now up
 * to some hours ahead. updateList cancels the running AsyncGuideQuery, counts a new one in
 * queryNumber, starts it and empties the adapter. The query then delivers items in chunks to
 * onNewChunk, which appends them on the UI thread if they still belong to the current query, and
 * onQueryEnd hides the progress spinner. Tapping a row opens its channel.
 */
package com.solmevo.crystaltv;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmevo.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TvGuideSummary extends PaymentActivity implements AsyncGuideQuery.Listener {
	private ListView list;
	private SeekBar diapason;
	private Menu menu;
	private AsyncGuideQuery query;
	private volatile int queryNumber = 0; // a chunk posted for an earlier query is dropped
	private TextView hint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tv_guide_summary);
		
		list = (ListView) findViewById(R.id.summaryList);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Relies on each row's tag being a GuideItemsAdapter.Holder.
				String channelId = ((GuideItemsAdapter.Holder) view.getTag()).item.channelId;
				TvGuideSummary.this.onOpenChannel(Playlist.getSharedInstance().getChannelById(channelId));
			}
		});
		list.setOnItemLongClickListener(new GuideItemHandler(list));

		diapason = (SeekBar) findViewById(R.id.summaryDiapason);
		diapason.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			Future<?> hideHintTask;
			// True while the thumb is dragged: progress changes then only update the hint, and the
			// list reloads once on release. Key changes reload at once.
			private boolean touch = false;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				hint.setVisibility(View.VISIBLE);
				int hoursCount = diapason.getProgress();
				long now = System.currentTimeMillis();
				// E.g. progress 3 shows a span three hours from now in whole hours; 0 shows the
				// current-shows text.
				if(hoursCount == 0)
					hint.setText(getString(R.string.AndroidCurrentShows));
				else
					hint.setText(DateUtils.getRelativeTimeSpanString(now + DateUtils.HOUR_IN_MILLIS * hoursCount, now, DateUtils.HOUR_IN_MILLIS));
				// Each change restarts the one-second hide timer, so the hint disappears a second
				// after the last change.
				if(hideHintTask != null && !hideHintTask.isDone())
					hideHintTask.cancel(true);
				hideHintTask = AndroidTVApplication.scheduler.schedule(new Runnable() {
					public void run() {
						TvGuideSummary.this.runOnUiThread(new Runnable() {
							public void run() {
								hint.setVisibility(View.INVISIBLE);
							}
						});
					}
				}, 1, TimeUnit.SECONDS);
				if(!touch)
					updateList();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				touch = true;
				hint.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				touch = false;
				updateList();
			}
		});
		hint = (TextView) findViewById(R.id.summaryDiapasonHint);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the screen, including the first showing.
		updateList();
	}

	private void updateList() {
		CharSequence filter = list.getTextFilter();
		String constraint = null;
		if(filter != null)
			constraint = filter.toString();
		// Cancel first and count the new query, so chunks the previous range or filter has posted
		// are dropped, not mixed in.
		if(query != null)
			query.cancel();
		queryNumber++;
		query = Guide.getSummaryItems(this, diapason.getProgress(), constraint);
		setProgressBarIndeterminateVisibility(true);
		List<GuideItem> list = new ArrayList<GuideItem>(); // чтобы не было npe
		// The first call creates the adapter; later calls reuse it with a fresh empty list that
		// arriving chunks fill.
		if(this.list.getAdapter() == null) {
			GuideItemsAdapter gia = new GuideItemsAdapter(list);
			this.list.setAdapter(gia);
		}
		else {
			GuideItemsAdapter gia = (GuideItemsAdapter)this.list.getAdapter();
			gia.setItems(list);
			gia.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Shows the summary menu item again when leaving; onPrepareOptionsMenu hides it while this
		// screen is in front.
		if(menu != null)
			menu.findItem(R.id.menuTvGuideSummary).setVisible(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.menu = menu;
		menu.findItem(R.id.menuTvGuideSummary).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onNewChunk(final List<GuideItem> chunk) {
		// Captured at delivery, so a chunk delivered while the number is 4 but run after
		// updateList raised it to 5 is skipped.
		final int chunkQueryNumber = queryNumber;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(chunkQueryNumber != queryNumber)
					return;
				GuideItemsAdapter gia = (GuideItemsAdapter) list.getAdapter();
				gia.getItems().addAll(chunk);
				gia.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onQueryEnd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}
}
