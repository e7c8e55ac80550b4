/*
 * A payment action that sends a configured SMS automatically and then shows a wait dialog.
 * constructFromNode reads the target number, the message text and localized messages from an XML
 * element. performInActivity sends only when the SIM is ready; otherwise it shows a toast and
 * cancels the payment. createProgressDialog builds the wait dialog, and cancelling it stops SMS
 * monitoring and, when a channel is given, runs that channel's "sms-code" action instead.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solmevo.video.R;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutoSendSMSAction extends AbstractAction {
	private String tel;
	private String text;
	@Override
	public void constructFromNode(Context context, Node node) {
		HashMap<String, String> dict;
		Element e = (Element) node;
		type = e.getAttribute("type");
		tel = e.getAttribute("tel");
		String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
		         android.provider.Settings.Secure.ANDROID_ID);
		// Ensures %id% is still substituted when the platform returns no Android ID.
		if (id == null)
			id = "31415926";
		text = e.getAttribute("text").replace("%id%", id);

		dict = new HashMap<String, String>();
		// The element's own message attribute becomes the "us" entry. Each nested message element
		// then adds an entry under its langid, and a later duplicate langid, "us" included,
		// replaces the earlier one.
		dict.put("message", e.getAttribute("message"));
		strings.put("us", dict);

		NodeList localizations = e.getElementsByTagName("message");
		for (int locIndex = 0; locIndex < localizations.getLength(); locIndex++) {
			Element localization = (Element)localizations.item(locIndex);
			dict = new HashMap<String, String>();
			dict.put("message", localization.getAttribute("message"));
			strings.put(localization.getAttribute("langid"), dict);
		}
	}

	@Override
	public void performInActivity(Activity activity) {
  	TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
  	if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
  	  // The number watch is armed only when the activity can receive the match callback.
  	  if (activity instanceof PaymentSMSMonitor.NumberMatchListener) {
  	    PaymentSMSMonitor.enableForNumber(tel, (PaymentSMSMonitor.NumberMatchListener) activity);
  	  }
  	  SmsManager smsMgr = SmsManager.getDefault();
  		smsMgr.sendTextMessage(tel, null, text, null, null);
  		activity.showDialog(PaymentActivity.DIALOG_PAYMENT_AUTO_PROGRESS);
  	} else {
  		Toast.makeText(activity, R.string.SmsAutoNoNetwork, Toast.LENGTH_LONG).show();
  		if (activity instanceof PaymentActivity)
  			((PaymentActivity)activity).onPaymentCanceled();
  	}
	}

  public static ProgressDialog createProgressDialog(final Activity host, final Channel paymentCausedChannel) {
    ProgressDialog d = new ProgressDialog(host);
    d.setIndeterminate(true);
    d.setTitle(R.string.Payment);
    d.setMessage(host.getString(R.string.WaitSMS));
    d.setCancelable(true);
    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Stops watching for the reply before dismissing, so a late match no longer reaches the
        // host.
        PaymentSMSMonitor.disable();
        dialog.dismiss();
        
        if (paymentCausedChannel != null)
          paymentCausedChannel.actions.get("sms-code").performInActivity(host);
      }
    });
    return d;
  }
}
