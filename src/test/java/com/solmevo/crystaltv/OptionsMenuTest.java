/*
 * Checks the update dialogs and Navigator's options menu. Each test launches Navigator against a
 * freshly reset StubTvService. assertUpdateDialog waits for a dialog, compares its title and
 * message with the string resources, presses OK and expects a view intent for the update package.
 * The tests run in name order, so dialogsOf... comes before menuItemsAct_exitLast. The exit item
 * shuts down the application's static scheduler, which later tests in the same run would find
 * already shut down.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solmevo.smartchoice.Wizard;
import com.solmevo.video.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubservice.StubTvService;

/** Job 10: Navigator's options menu and the update dialogs. The exit test runs last: it stops the app. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsMenuTest {

	/**
	 * The string resources hold a %application% placeholder, replaced here by the app name just as
	 * the dialog text shows it.
	 */
	private static String text(Navigator nav, int id) {
		return nav.getString(id).replace("%application%", nav.getString(R.string.AppName));
	}

	/** Waits for the update dialog of that title and text; its OK opens the playlist's update url. */
	private static AlertDialog assertUpdateDialog(Navigator nav, int title, int message) throws Exception {
		// The dialog is polled for because it is shown some time after launch, not during setup.
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(nav, title), shadowOf(dialog).getTitle().toString());
		assertEquals(text(nav, message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler runs through the main looper, so the started intent exists only
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://u1.balancer.example/app/update.apk", update.getDataString());
		return dialog;
	}

	@Test
	public void dialogsOfUpdateOfferedAndRequired() throws Exception {
		AppTestSupport.freshService();
		// A newer version is offered while the second value, 1, stays below the app's own version.
		// The update is therefore optional, and its negative button must be visible.
		StubTvService.setVersions(StubTvService.APP_VERSION + 1, 1);
		Navigator nav = AppTestSupport.launch().get();
		AlertDialog offered = assertUpdateDialog(nav, R.string.UpdateProposal, R.string.UpdateProposalText);
		assertEquals(View.VISIBLE, offered.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		// With both values above the app's version the update becomes required. forceUpdate
		// refetches the playlist, and the wait lasts until checkVersion reflects the new values.
		StubTvService.setVersions(StubTvService.APP_VERSION + 1, StubTvService.APP_VERSION + 1);
		Playlist.getSharedInstance().forceUpdate();
		waitFor("the new versions", () -> Playlist.getSharedInstance().checkVersion() == Playlist.VERSION_NEW_REQUIRED);
		assertUpdateDialog(nav, R.string.UpdateRequired, R.string.UpdateRequiredText);
	}

	@Test
	public void menuItemsAct_exitLast() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		RoboMenu menu = new RoboMenu(nav);
		nav.onCreateOptionsMenu(menu);
		nav.onPrepareOptionsMenu(menu);
		// Preferences is hidden in this menu, while summary, exit, memory dump and billing are
		// offered.
		assertFalse(menu.findItem(R.id.menuPrefs).isVisible());
		assertTrue(menu.findItem(R.id.menuTvGuideSummary).isEnabled());
		assertTrue(menu.findItem(R.id.menuExit).isVisible());
		assertTrue(menu.findItem(R.id.menuMemDump).isVisible() && menu.findItem(R.id.menuSendBilling).isVisible());

		assertTrue(shadowOf(nav).clickMenuItem(R.id.menuSearch));
		// Search is checked through Navigator's private mSearchManager, whose mSearchDialog must
		// exist after the click.
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(nav, "mSearchManager"), "mSearchDialog"));
		assertTrue(shadowOf(nav).clickMenuItem(R.id.menuAbout));
		Intent about = shadowOf(nav).getNextStartedActivity();
		assertEquals(Wizard.class.getName(), about.getComponent().getClassName());
		assertEquals("about", about.getStringExtra("smartChoiceId"));
		assertTrue(shadowOf(nav).clickMenuItem(R.id.menuTvGuideSummary));
		assertEquals(TvGuideSummary.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(nav).clickMenuItem(R.id.menuMemDump)); // Robolectric's heap dump writes nothing
		assertTrue(shadowOf(nav).clickMenuItem(R.id.menuSendBilling));
		// Idling runs whatever the billing item posted to the main looper before the exit step.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(nav).clickMenuItem(R.id.menuExit));
		assertTrue(AndroidTVApplication.scheduler.isShutdown());
	}
}
