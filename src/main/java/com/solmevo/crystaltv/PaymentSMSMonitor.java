/*
 * Watches incoming SMS while a payment is pending. enableForNumber stores the expected sender and
 * listener and arms the receiver, while disable disarms it and drops the listener. onReceive acts
 * only when armed and the action is SMS_RECEIVED. It then decodes each PDU and calls onSMS with
 * the body of every message whose sender equals the stored number, ignoring case. Any exception
 * during processing calls onSMS(null).
 */
package com.solmevo.crystaltv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.evnezo.crashreporter.MemLog;

public class PaymentSMSMonitor extends BroadcastReceiver {
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	public interface NumberMatchListener {
		void onSMS(String body);
	}

	private static String paymentNumber;
	private static NumberMatchListener listener;
	/**
	 * Starts disarmed, so SMS received before enableForNumber are ignored.
	 */
	private static boolean enabled = false;
	
	public static void enableForNumber(final String number, final NumberMatchListener l) {
		paymentNumber = number;
		listener = l;
		enabled = true;
	}
	
	public static void disable() {
		enabled = false;
		listener = null;
	}
	
	/**
	 * Replaces only the listener; it neither arms the receiver nor sets the number.
	 */
	public static void setListener(final NumberMatchListener l) {
		listener = l;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
    		if (!enabled || intent == null || intent.getAction() == null || ACTION.compareToIgnoreCase(intent.getAction()) != 0) 
    			return;

    		final Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
			final SmsMessage[] messages = new SmsMessage[pduArray.length];
			for (int i = 0; i < pduArray.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[])pduArray[i]);
				final String body = messages[i].getDisplayMessageBody();
				final String sender = messages[i].getDisplayOriginatingAddress();
				MemLog.d("ctv", String.format("Recieved SMS #%d: %s - %s", i, sender, body));
				// Each matching message gets its own onSMS call. PaymentActivity.onSMS disables
				// the monitor, which clears the listener, so later matches in the same broadcast
				// find it null and are skipped.
				if (sender != null && paymentNumber.equalsIgnoreCase(sender)) {
					if (listener != null)
						listener.onSMS(body);
				}
			}
    	} catch (Exception e) {
    		MemLog.e("ctv", "Payment SMS processing failed: " + e.toString());
    		if (listener != null)
    			listener.onSMS(null);
    	}
	}
	
}
