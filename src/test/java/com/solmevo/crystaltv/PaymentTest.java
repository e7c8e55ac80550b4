/*
 * Covers the payment dialogs of a locked channel, started from Navigator's preview. openLocked
 * opens channel index 3 and returns the method selector. In the selector, positive sends the
 * automatic SMS and neutral leads to the manual SMS dialog. From there a second neutral leads to
 * the code prompt. The click helper idles the main looper after every button press, because the
 * dialogs act through it. deliverPdu builds the incoming SMS reply so that the broadcast receiver
 * can be driven without a radio.
 */
package com.solmevo.crystaltv;

import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubservice.StubTvService;

/** Job 5: the locked channel's payment dialogs, from Navigator. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/** Navigator with the locked Premium Movies picked and its preview clicked: the method selector. */
	private static AlertDialog openLocked(Navigator nav) throws Exception {
		// Index 3 is the locked channel. The selector's title proves the payment path was taken,
		// not playback.
		AppTestSupport.openChannel(nav, 3);
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(selector.isShowing());
		assertEquals(nav.getString(R.string.SelectPaymentMethod), shadowOf(selector).getTitle().toString());
		return selector;
	}

	private static void click(AlertDialog dialog, int button) { // a dialog's button acts through the main looper
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The manual SMS dialog shown last has this message, and its "Send SMS" opens the SMS app with tel and text. */
	private static void assertManualSmsOpensSmsApp(Navigator nav, String message, String tel, String text) {
		AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(manual).getMessage().toString());
		click(manual, DialogInterface.BUTTON_POSITIVE);
		Intent sms = shadowOf(nav).getNextStartedActivity();
		assertEquals("sms:" + tel, sms.getDataString());
		assertEquals(text, sms.getStringExtra("sms_body"));
	}

	@Test
	public void automaticSmsIsSentAndTheReplyReloadsThePlaylist() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes the automatic SMS text predictable: it is sent as "TV "
		// followed by this id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1c3");
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// With no SIM, the automatic method must give up with a toast instead of sending.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		click(openLocked(nav), DialogInterface.BUTTON_POSITIVE);
		assertEquals(nav.getString(R.string.SmsAutoNoNetwork), ShadowToast.getTextOfLatestToast());

		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		click(openLocked(nav), DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("7100", sms.getDestinationAddress());
		assertEquals("TV d3v1c3", sms.getText());
		final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nav.getString(R.string.WaitSMS), shadowOf(progress).getMessage().toString());
		assertTrue(progress.isShowing());

		final int playlists = StubTvService.requests("/tv/playlist.xml");
		// The first payment block is cut from the playlist the service serves next, so after the
		// reload the channel is free. (?s) lets .*? span lines, and the lazy match stops at the
		// first closing tag.
		StubTvService.setPlaylist(StubTvService.playlist().replaceFirst("(?s)<payment>.*?</payment>", ""));
		// The reply arrives as an SMS_RECEIVED broadcast whose pdus extra holds one PDU from the
		// number the request went to.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {deliverPdu("7100", "Subscribed")}));
		waitFor("the reply", () -> !progress.isShowing() && "Subscribed".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the playlist reload", () -> StubTvService.requests("/tv/playlist.xml") > playlists);
		// The reload must end with access granted to the current channel and the progress
		// indicator hidden again.
		waitFor("the paid channel", () -> Playlist.getSharedInstance().getCurrent().accessGranted()
				&& nav.findViewById(R.id.navProgress).getVisibility() == View.INVISIBLE);

		shadowOf(nav).clearNextStartedActivities();
		View preview = nav.findViewById(R.id.navPreview); // a tap: touch down and up, as the screen delivers it
		// Both events share the same down time, and the up event comes 50 ms after it.
		long t = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Screen.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
		// Index 3 carries id "4", so the tap now opens the paid channel in Screen instead of the
		// payment selector.
		assertEquals("4", Playlist.getSharedInstance().getCurrent().getId());
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text) from the given digits. */
	private static byte[] deliverPdu(String from, String text) {
		// DCS 0x08 selects UCS-2, two bytes per character, which UTF-16BE gives for this text;
		// "Subscribed" becomes 20 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		byte[] pdu = new byte[5 + (from.length() + 1) / 2 + 9 + 1 + body.length];
		int i = 0;
		pdu[i++] = 0; // no SMSC
		pdu[i++] = 0x04; // SMS-DELIVER
		// The address length counts digits, not bytes.
		pdu[i++] = (byte) from.length();
		pdu[i++] = (byte) 0x81;
		// Two digits go in each byte, the first in the low nibble. An odd count pads the high
		// nibble with 0xF, so "7100" gives 0x17, 0x00 and "710" would give 0x17, 0xF0.
		for (int d = 0; d < from.length(); d += 2) {
			int lo = from.charAt(d) - '0', hi = d + 1 < from.length() ? from.charAt(d + 1) - '0' : 0xF;
			pdu[i++] = (byte) (hi << 4 | lo);
		}
		pdu[i++] = 0; // PID
		pdu[i++] = 0x08; // DCS: UCS-2
		// A fixed seven-byte service centre timestamp; the test never reads it back.
		byte[] scts = {0x42, 0x10, 0x10, 0, 0, 0, 0};
		System.arraycopy(scts, 0, pdu, i, 7);
		i += 7;
		// For UCS-2 the user data length is a byte count, so it is body.length.
		pdu[i++] = (byte) body.length;
		System.arraycopy(body, 0, pdu, i, body.length);
		return pdu;
	}

	@Test
	public void secondLockedChannelsManualSmsIsItsOwn() throws Exception {
		AppTestSupport.freshService();
		// Channel 6 gets its own payment block, with a different package, numbers and texts, and a
		// message using the %text% and %tel% placeholders.
		StubTvService.setPlaylist(StubTvService.playlist().replace("stream/6.m3u8?ch=6</url>", "stream/6.m3u8?ch=6</url><payment>"
				+ "<action type=\"sms-auto\" package=\"music\" tel=\"7300\" text=\"MUSIC %id%\" message=\"Music is paid.\"/>"
				+ "<action type=\"sms-code\" package=\"music\" tel=\"7400\" text=\"MUSICCODE\" message=\"Send %text% to %tel%.\"/>"
				+ "</payment>"));
		Navigator nav = AppTestSupport.launch().get();
		// Premium's manual SMS dialog is opened and closed first, so channel index 5 has to build
		// a dialog of its own rather than reuse premium's.
		click(openLocked(nav), DialogInterface.BUTTON_NEUTRAL);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		AppTestSupport.openChannel(nav, 5);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertManualSmsOpensSmsApp(nav, "Send MUSICCODE to 7400.", "7400", "MUSICCODE");
	}

	@Test
	public void manualSmsAndCodeEntry() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		click(openLocked(nav), DialogInterface.BUTTON_NEUTRAL);
		// Premium's manual action sends TVCODE to 7200.
		assertManualSmsOpensSmsApp(nav, "Send TVCODE to 7200, then enter the code from the reply.", "7200", "TVCODE");

		click(openLocked(nav), DialogInterface.BUTTON_NEUTRAL);
		// Neutral in the manual SMS dialog leads on to the code prompt.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nav.getString(R.string.EnterCode), shadowOf(prompt).getTitle().toString());
		// Confirming an empty code only toasts AndroidCodeMissing and sends nothing.
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(nav.getString(R.string.AndroidCodeMissing), ShadowToast.getTextOfLatestToast());

		click(openLocked(nav), DialogInterface.BUTTON_NEUTRAL);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		((EditText) prompt.findViewById(R.id.paymentCodeEdit)).setText(" 12345 ");
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		waitFor("the refusal", () -> nav.getString(R.string.CodeUnknown).equals(ShadowToast.getTextOfLatestToast()));
		// The trailing & in each check shows another parameter follows, so a value that only
		// starts the same way cannot match.
		assertTrue(StubTvService.lastQuery("/registercode").contains("package=premium&"));
		assertTrue(StubTvService.lastQuery("/registercode").contains("code=12345&"));
		// After the refusal the prompt is no longer showing.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
