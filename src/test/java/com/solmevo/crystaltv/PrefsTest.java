/*
 * Opens the preferences screen through Navigator's menu item and ticks its first entry, expecting
 * ApplicationInfo to report the native engine as in use afterwards.
 */
package com.solmevo.crystaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the Preferences menu item opens PrefsActivity, whose first box turns the native engine on. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void tickingNativeEngineTurnsItOn() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		while (shadowOf(nav).getNextStartedActivity() != null);
		shadowOf(nav).clickMenuItem(R.id.menuPrefs);
		Intent intent = shadowOf(nav).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());

		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		ListView list = prefs.getListView();
		// The wait is for both entries; position 0 is the box that turns the engine on.
		AppTestSupport.waitFor("the preferences", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertFalse(ApplicationInfo.getInstance().isNativeEngineUsed(prefs));
		shadowOf(list).performItemClick(0);
		assertTrue(ApplicationInfo.getInstance().isNativeEngineUsed(prefs));
	}
}
