/*
 * Checks the search path end to end on a freshly launched app with loaded guides.
 * GuideSearchableActivity is built from an ACTION_SEARCH intent for "ocean", and its result list
 * must hold programmes from exactly channels 1 and 6, with a title that reports the count. The
 * SuggestionsProvider is then polled until "ocean" comes back as a stored query. Finally a second
 * search goes to the same activity through newIntent, and the same list must switch to its empty
 * view.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Job 9: the search intent lists matching programmes, keeps the query as a suggestion, or shows the empty text. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Builds the intent that the system search UI delivers: ACTION_SEARCH with the typed text
	 * under SearchManager.QUERY.
	 */
	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	@Test
	public void searchListsMatchesKeepsSuggestionOrShowsEmpty() throws Exception {
		AppTestSupport.freshService();
		AppTestSupport.launch();
		AppTestSupport.waitForGuides();
		ActivityController<GuideSearchableActivity> controller =
				Robolectric.buildActivity(GuideSearchableActivity.class, search("ocean")).setup();
		final GuideSearchableActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.guideSearchResultsList);
		final Set<String> channels = new HashSet<String>();
		// The set is never cleared between polls, so ids seen in any poll stay in it, and the
		// equality check below fails if any channel other than 1 and 6 ever appeared.
		waitFor("matches on channel 6", () -> {
			for (int i = 0; i < list.getCount(); i++)
				channels.add(((GuideItem) list.getAdapter().getItem(i)).channelId);
			return channels.contains("6");
		});
		assertEquals(new HashSet<String>(Arrays.asList("1", "6")), channels);
		// The title is formatted with the list's final count, so it is compared only after the
		// wait.
		assertEquals(activity.getString(R.string.AndroidSearchFound, list.getCount(), "ocean"), activity.getTitle().toString());

		final Uri uri = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/suggestions");
		waitFor("the recent suggestion", () -> {
			Cursor c = activity.getContentResolver().query(uri, new String[] {"query"}, null, null, null);
			// On an empty cursor moveToFirst() is false, so the wait keeps polling; only the first
			// row is read, so "ocean" must come first.
			boolean saved = c.moveToFirst() && "ocean".equals(c.getString(0));
			c.close();
			return saved;
		});

		// newIntent reuses the same activity, so the list and activity captured above stay valid;
		// waiting for the zero-count title proves the second query was handled before the empty
		// view is checked.
		controller.newIntent(search("zzz"));
		waitFor("no match", () -> activity.getTitle().toString().equals(activity.getString(R.string.AndroidSearchFound, 0, "zzz")));
		TextView empty = (TextView) list.getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.AndroidSearchEmpty), empty.getText().toString());
	}
}
