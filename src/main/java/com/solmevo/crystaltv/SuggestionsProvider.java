/*
 * Stores recent search queries for suggestions under AUTHORITY.
 */
package com.solmevo.crystaltv;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
	final static String AUTHORITY = "com.solmevo.bgcntv.SuggestionsProvider";
	/**
	 * Queries mode keeps the query text only, with no second line.
	 */
	final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
