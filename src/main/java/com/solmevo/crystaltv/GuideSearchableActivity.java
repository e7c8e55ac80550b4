/*
 * Runs guide searches from search intents and shows results as they arrive in chunks from an
 * asynchronous query. Each new search cancels the previous query, bumps a counter, records the
 * term as a recent suggestion and gives the adapter a fresh empty list. Chunk callbacks post to
 * the UI thread and are dropped when the counter has changed in between. Tapping a result opens
 * its channel, a long press opens the calendar and share actions, and the title shows the running
 * count of items found.
 */
package com.solmevo.crystaltv;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevo.video.R;

import java.util.ArrayList;
import java.util.List;

public class GuideSearchableActivity extends PaymentActivity implements AsyncGuideQuery.Listener
{
	private ListView list;
	private AsyncGuideQuery query;
	private volatile int queryNumber = 0; // a chunk posted for an earlier search is dropped
	private String term;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.guide_search);
	    list = (ListView) findViewById(R.id.guideSearchResultsList);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
			{
				// The row's Holder carries the program, and its channel is looked up by channelId.
				GuideItemsAdapter.Holder holder = (GuideItemsAdapter.Holder) view.getTag();
				String channelId = holder.item.channelId;
				onOpenChannel(Playlist.getSharedInstance().getChannelById(channelId));
			}
	    });
	    
	    list.setOnItemLongClickListener(new GuideItemHandler(list));
	    
	    TextView emptyView = (TextView) findViewById(R.id.empty_list_view);
	    emptyView.setText(R.string.AndroidSearchEmpty);
	    list.setEmptyView(emptyView);
	    Intent intent = getIntent();
	    // Handles the intent that started the activity; later searches arrive through onNewIntent.
	    handleIntent(intent);
	}

	private void handleIntent(Intent intent) 
	{
		// Intents that are not searches are ignored and leave the list as it is.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
		    performSearchAsync(query);
		}
	}

	private void performSearchAsync(String string)
	{
		term = string;
		if (query != null)
			query.cancel();
		// Bumped before the new query starts, so callbacks from the canceled one no longer match.
		queryNumber++;
		
		query = Guide.searchItems(this, string);

		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SuggestionsProvider.AUTHORITY,
				SuggestionsProvider.MODE);
		suggestions.saveRecentQuery(string, null);
		setProgressBarIndeterminateVisibility( true );

		// A new empty list for each search; chunks are appended to it through getItems.
		List<GuideItem> items = new ArrayList<GuideItem>();
		if ( list.getAdapter() == null )
		{
			GuideItemsAdapter gia = new GuideItemsAdapter(items);
			list.setAdapter(gia);
		}
		else
		{
			GuideItemsAdapter gia = ((GuideItemsAdapter)list.getAdapter());
			gia.setItems(items);
			gia.notifyDataSetChanged();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		// setIntent keeps getIntent in step with the latest search.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onNewChunk(final List<GuideItem> chunk) 
	{
		// Read on the callback's thread; if a new search bumps queryNumber before the runnable
		// runs, the chunk belongs to the old search and is discarded.
		final int chunkQueryNumber = queryNumber;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (chunkQueryNumber != queryNumber)
					return;
				GuideItemsAdapter gia = (GuideItemsAdapter) list.getAdapter();
				gia.getItems().addAll(chunk);
				gia.notifyDataSetChanged();
				// After chunks of 20 and 5 items, the title reports 25 matches for the term.
				setTitle(String.format(
						getString(R.string.AndroidSearchFound), 
						gia.getCount(),
						term));
			}
		});
	}

	@Override
	public void onQueryEnd()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Hides the spinner turned on in performSearchAsync.
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}
}
