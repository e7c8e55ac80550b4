/*
 * Drives the app end to end against the stub TV service. Opening channel 4's Wizard and pressing
 * its billing button must produce the billing-unavailable toast and the failure message, and a
 * second press must ask again and toast again. A test observer is then registered with
 * ResponseHandler, and the debug menu's billing item must yield exactly one answer for the test
 * product, with RESULT_BILLING_UNAVAILABLE.
 */
package com.solmevo.billing;

import static com.solmevo.crystaltv.AppTestSupport.press;
import static com.solmevo.crystaltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.widget.TextView;

import com.solmevo.crystaltv.AppTestSupport;
import com.solmevo.crystaltv.Navigator;
import com.solmevo.smartchoice.Wizard;
import com.solmevo.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 15: the wizard's in-app-billing action and the debug test purchase reach BillingService. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void wizardPurchaseAndDebugPurchaseReachTheService() throws Exception {
		AppTestSupport.freshService();
		Navigator nav = AppTestSupport.launch().get();
		final Wizard w = AppTestSupport.wizardOfChannel(nav, 4);
		// The toast count before pressing is the baseline, so only toasts shown by this test are
		// waited for.
		final int toasts = ShadowToast.shownToastCount();
		press(w, "Google Play");
		waitFor("the answer", () -> ShadowToast.shownToastCount() == toasts + 1);
		assertEquals(w.getString(R.string.AndroidBillingErrorUnavailable), ShadowToast.getTextOfLatestToast());
		assertEquals("The purchase did not go through.", ((TextView) w.findViewById(R.id.wizMessage)).getText().toString());
		press(w, "Back");
		press(w, "Google Play"); // a second try asks the service again
		// Counting two toasts from the baseline proves the second press produced an answer of its
		// own.
		waitFor("the second answer", () -> ShadowToast.shownToastCount() == toasts + 2);

		final List<String> answers = new ArrayList<String>();
		// Registering replaces whatever observer the app had, so the debug purchase's answer is
		// recorded here.
		ResponseHandler.register(new PurchaseObserver(nav, new Handler()) {
			public void onRequestPurchaseResponse(BillingService.RequestPurchase r, Consts.ResponseCode c) {
				answers.add(r.mProductId + " " + c);
			}
			public void onBillingSupported(boolean supported) {}
			public void onPurchaseStateChange(Consts.PurchaseState s, String item, long time, String payload) {}
			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions r, Consts.ResponseCode c) {}
			public void onPurchaseVerificationCodeRecieved(int code) {}
			public void onAccountMissing() {}
			protected void onVerificationStarted() {}
		});
		RoboMenu menu = new RoboMenu(nav);
		nav.onCreateOptionsMenu(menu); // the debug menu of a debuggable build
		nav.onOptionsItemSelected(menu.findItem(R.id.menuSendBilling));
		// The answer may come from another thread, and waitFor keeps running the main looper until
		// it is recorded.
		waitFor("the test purchase's answer", () -> answers.size() == 1);
		assertEquals("android.test.purchased RESULT_BILLING_UNAVAILABLE", answers.get(0));
	}
}
