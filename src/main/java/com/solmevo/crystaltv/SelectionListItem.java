/*
 * Immutable icon resource id and label for one row of SelectionListAdapter.
 */
package com.solmevo.crystaltv;

public class SelectionListItem {
	public final int iconResId;
	public final String name;

	public SelectionListItem(int iconResId, String name) {
		this.iconResId = iconResId;
		this.name = name;
	}
}
