/*
 * Runs the Wizard activity and reads its state from its views: the text of wizMessage, and the
 * buttons as bracketed rows. The tests cover the quiz channel's script, meaning its visit-url with
 * device id and region and a code prompt that the stub service refuses. They also cover its SMS
 * path with a failed send, the first-start licence whose back key also closes Navigator, and the
 * About script after the licence is accepted. Each test starts from AppTestSupport.freshService(),
 * and expected URLs and texts are built from id() at run time.
 */
package com.solmevo.smartchoice;

import static com.solmevo.crystaltv.AppTestSupport.press;
import static com.solmevo.crystaltv.AppTestSupport.startedWizard;
import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solmevo.crystaltv.AppTestSupport;
import com.solmevo.crystaltv.ApplicationInfo;
import com.solmevo.crystaltv.Navigator;
import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubservice.StubTvService;

/** Job 6: SmartChoice scripts from the quiz channel, at first start and from the About menu item. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private static String message(Wizard w) {
		return ((TextView) w.findViewById(R.id.wizMessage)).getText().toString();
	}

	/** The buttons shown, row by row. */
	private static String rows(Wizard w) {
		// Each TableRow becomes one bracketed group in view order; for example, rows of two, two
		// and one buttons give "[By SMS,By code][Google Play,Web page][Later]".
		TableLayout table = (TableLayout) w.findViewById(R.id.wizButtonsContainer);
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			s.append('[');
			for (int b = 0; b < row.getChildCount(); b++)
				s.append(b > 0 ? "," : "").append(((TextView) row.getChildAt(b)).getText());
			s.append(']');
		}
		return s.toString();
	}

	private static void back(Wizard w) {
		// Only ACTION_DOWN is sent, so the wizard must act on key down for these tests to pass.
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String id() {
		// The device id as it appears in URLs and in the SMS text, read at run time rather than
		// hard-coded.
		return ApplicationInfo.getInstance().getUidString(false);
	}

	@Test
	public void quizChannelRunsItsScriptWithVisitUrlAndEnterCode() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		Wizard w = AppTestSupport.wizardOfChannel(nav, 4);
		// The channel's wizard is chosen by the smartChoiceId extra; channel 4 runs the "quiz"
		// script.
		assertEquals("quiz", w.getIntent().getStringExtra("smartChoiceId"));
		assertEquals("Quiz Channel is a paid channel.\nHow would you like to subscribe?", message(w));
		assertEquals("[By SMS,By code][Google Play,Web page][Later]", rows(w));

		press(w, "Web page");
		// "Web page" runs a visit-url step, which starts an ACTION_VIEW intent with the device id
		// and region in its query.
		Intent view = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://u1.balancer.example/tv/quiz?id=" + id() + "&region=south", view.getDataString());

		press(w, "By code");
		// "By code" opens an AlertDialog whose paymentCodeEdit field takes the code before the
		// positive button sends it.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Subscription code", shadowOf(prompt).getTitle());
		((EditText) prompt.findViewById(R.id.paymentCodeEdit)).setText("1234");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The service answers asynchronously, so the wait is for the CodeUnknown toast; the
		// request must carry the package and the typed code.
		waitFor("the refusal", () -> w.getString(R.string.CodeUnknown).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StubTvService.lastQuery("/registercode").contains("package=quiz&code=1234"));
		// Once the answer arrives the progress indicator is gone and only a Back button is left.
		assertEquals(View.GONE, w.findViewById(R.id.wizProgress).getVisibility());
		assertEquals("[Back]", rows(w));
	}

	@Test
	public void smsAutoIsSentAndAFailedSendGoesToItsErrorChoice() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		Wizard w = AppTestSupport.wizardOfChannel(nav, 4);
		press(w, "By SMS");
		// the nop action set the price of the user's region
		assertEquals("An SMS to 7300 costs 2 units.\nSend it now?", message(w));
		press(w, "Send");
		// The shadow records the last text SMS, so the destination and body can be checked without
		// a radio.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("7300", sms.getDestinationAddress());
		assertEquals("QUIZ " + id(), sms.getText());
		// The progress indicator stays visible while the send result is pending.
		assertEquals(View.VISIBLE, w.findViewById(R.id.wizProgress).getVisibility());

		// Fires the SMS's sent PendingIntent with a failure code, as the system would after a
		// failed send; the wizard must then go to its error choice.
		sms.getSentIntent().send(w, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		waitFor("the error choice", () -> message(w).equals("The SMS could not be sent."));
		assertEquals(View.GONE, w.findViewById(R.id.wizProgress).getVisibility());
		assertEquals("[Back,Close]", rows(w));

		back(w); // exit-cancel: only the wizard closes
		assertTrue(w.isFinishing());
		// Cancelling gives RESULT_CANCELED, and Navigator keeps running.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(w).getResultCode());
		assertFalse(nav.isFinishing());
	}

	@Test
	public void firstStartAsksForTheLicenceAndBackQuitsTheApp() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		// At first start Navigator starts the "about" wizard on its own, before any menu use.
		Wizard w = startedWizard(nav);
		assertEquals("about", w.getIntent().getStringExtra("smartChoiceId"));
		assertTrue(message(w).startsWith("Licence terms\n"));
		assertEquals("[Accept,Decline]", rows(w));
		back(w); // exit-quit closes the screen that asked for the wizard as well
		assertTrue(w.isFinishing());
		assertTrue(nav.isFinishing());
	}

	@Test
	public void acceptedLicenceIsKeptAndAboutMenuShowsMain() throws Exception {
		AppTestSupport.freshService();
		Wizard w = startedWizard(AppTestSupport.launch().get());
		press(w, "Accept"); // back to main, which exits at start
		assertTrue(w.isFinishing());

		// A second launch after acceptance: the null check below shows that no wizard is started
		// once the licence is kept.
		AppTestSupport.forgetPlaylist();
		Navigator nav = AppTestSupport.launch().get();
		assertNull(shadowOf(nav).getNextStartedActivity());
		shadowOf(nav).clickMenuItem(R.id.menuAbout);
		w = startedWizard(nav);
		assertEquals("TV client " + ApplicationInfo.getInstance().getAppVersion() + " (270)\nDevice: " + id()
				+ "\nRegion: south", message(w));
		assertEquals("[Help,Reload channels][Close]", rows(w));

		press(w, "Help"); // its goto to the accepted licence is skipped, and the visit-url after it runs
		assertEquals("http://u1.balancer.example/help?id=" + id() + "&region=south&from=about",
				shadowOf(w).getNextStartedActivity().getDataString());

		// Counts playlist fetches before the press, so the wait can detect a new one.
		final int loads = StubTvService.requests("/tv/playlist.xml");
		press(w, "Reload channels");
		assertTrue(w.isFinishing());
		// "Reload channels" closes the wizard with RESULT_OK, after which a fresh playlist request
		// must reach the service.
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		waitFor("the playlist update", () -> StubTvService.requests("/tv/playlist.xml") > loads);
	}
}
