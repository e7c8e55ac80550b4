/*
 * Describes a payment by paid SMS, reading its number, text and localized messages from an XML
 * element, with %tel% and %text% in each message replaced by those values. Performing the action
 * asks the activity to show the manual payment dialog, which createDialog builds and prepareDialog
 * refreshes. The dialog's buttons open the SMS app with the message filled in and show a code
 * prompt, go straight to the code prompt, or cancel the payment. The listener is an inner class,
 * so it uses tel and text from the channel's "sms-code" action.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solmevo.video.R;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManualSMSAction extends AbstractAction
{
	/**
	 * Number the SMS goes to, placed in the sms: URI.
	 */
	private String tel;
	// Paid message
	private String text;
	
	@Override
	public void constructFromNode(Context c, Node node)
	{
		// The node must be an Element; type, tel and text come from attributes of those names.
		Element e = (Element) node;
		this.type = e.getAttribute("type");
		this.tel = e.getAttribute("tel");
		this.text = e.getAttribute("text");
		
		HashMap<String, String> dict = new HashMap<String, String>();
		// The element's own message becomes the "us" entry: message "Send %text% to %tel%" with
		// tel 1234 and text ABC gives "Send ABC to 1234".
		dict.put("message", 
				e.getAttribute("message").replace("%tel%", tel).replace("%text%", text));
		this.strings.put("us", dict);

		// Parcours toutes les langues
		NodeList languageNodes = e.getElementsByTagName("message");
		for (int i = 0; i < languageNodes.getLength(); i++)
		{
			Element languageNode = (Element) languageNodes.item(i);
			HashMap<String, String> localizedDict = new HashMap<String, String>();
			localizedDict.put("message", 
					languageNode.getAttribute("message").replace("%tel%", tel).replace("%text%", text));
			this.strings.put(languageNode.getAttribute("langid"), localizedDict);
		}
	}

	@Override
	public void performInActivity(Activity sender)
	{
		// Only shows the dialog by its id; the SMS itself is sent from the dialog's button
		// listener.
		sender.showDialog(PaymentActivity.DIALOG_PAYMENT_MANUAL);
	}
	
	private class ManualPaymentListener implements DialogInterface.OnClickListener
	{
		/**
		 * The activity that shows the follow-up dialogs and starts the SMS app.
		 */
		private Activity host = null;
		
		public ManualPaymentListener(Activity hostIn)
		{
			host = hostIn;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int buttonId)
		{
			// Shows the code prompt dialog, then opens the SMS app prefilled with tel and text.
			// Without an SMS app, a toast is shown and the payment is canceled.
			if (buttonId == DialogInterface.BUTTON_POSITIVE)
			{
				host.showDialog(PaymentActivity.DIALOG_PAYMENT_CODE_PROMPT);
				Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + tel));
				smsIntent.putExtra("sms_body", text);
				try
				{
					host.startActivity(smsIntent);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(host, R.string.SmsAutoNoNetwork, Toast.LENGTH_LONG).show();
					if (host instanceof PaymentActivity)
					{
						((PaymentActivity)host).onPaymentCanceled();
					}
				}
			}
			// Neutral skips sending and only shows the code prompt.
			if (buttonId == DialogInterface.BUTTON_NEUTRAL)
			{
				host.showDialog(PaymentActivity.DIALOG_PAYMENT_CODE_PROMPT);
			}
			// Cancel informs the host only when it is a PaymentActivity.
			if (host instanceof PaymentActivity && buttonId == DialogInterface.BUTTON_NEGATIVE)
				((PaymentActivity)host).onPaymentCanceled();
		}
		
	}
	
	public static Dialog createDialog(Activity host, Channel paymentCausedChannel)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(host);
		// Not cancelable, so the dialog closes only through its buttons.
		dlgBuilder.setCancelable(false);
		dlgBuilder.setTitle(R.string.SendPaidSMS);
		ManualPaymentListener mpl = null;
		// For a channel still locked, the message and listener come from its "sms-code" action;
		// otherwise the dialog shows WaitSMS and its buttons get a null listener.
		if ( paymentCausedChannel != null && !paymentCausedChannel.accessGranted() )
		{
			dlgBuilder.setMessage(paymentCausedChannel.actions.get("sms-code").getMessage());
			// The cast requires the "sms-code" action to be a ManualSMSAction, and the listener is
			// bound to that instance's tel and text.
			mpl = ((ManualSMSAction) paymentCausedChannel.actions.get("sms-code")).new ManualPaymentListener(host);
		}
		else
		{
			dlgBuilder.setMessage(R.string.WaitSMS);
		}
        dlgBuilder.setPositiveButton(R.string.BtnSendSMS, mpl);
        dlgBuilder.setNeutralButton(R.string.AndroidEnterCode, mpl);
        dlgBuilder.setNegativeButton(R.string.Cancel, mpl);
        return dlgBuilder.create();
	}
	
	/**
	 * Updates only the message when the dialog is reused within one payment; PaymentActivity
	 * drops the dialog when a payment for a channel starts, so its listeners act for that channel.
	 */
	public static void prepareDialog(Activity host, Dialog dlg, Channel paymentCausedChannel)
	{
		if ( paymentCausedChannel != null )
		{
			// Once access is granted the message switches to WaitSMS; a null channel leaves the
			// message unchanged.
			if ( paymentCausedChannel.accessGranted() )
				((AlertDialog) dlg).setMessage(host.getString(R.string.WaitSMS));
			else
				((AlertDialog) dlg).setMessage(paymentCausedChannel.actions.get("sms-code").getMessage());
		}
	}

}
