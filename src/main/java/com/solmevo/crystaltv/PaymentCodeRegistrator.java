/*
 * Sends a payment code to the service host and reports the numeric result to one static listener.
 * register builds the request URL from the brand, device info, package, code and the uid query
 * string, then hands a DownloadAndConsumeTask to DownloaderExecutor. The downloaded bytes come
 * back through consume. Null data reports CRYSTALTV_CANNOT_CONNECT; otherwise the listener gets
 * the code that Utils.extractRegistrationCode finds in the response text.
 */
package com.solmevo.crystaltv;

import com.solmevo.http.DownloadAndConsumeTask;
import com.solmevo.http.IConsumer;
import com.evnezo.crashreporter.MemLog;

public class PaymentCodeRegistrator implements IConsumer {

	public interface RegistrationListener {
		void onRegistrationResponseRecieved(int code);
	}

	/**
	 * Static, so the last setListener call applies to every instance; while it is null, results
	 * are dropped.
	 */
	private static RegistrationListener listener = null;

	public PaymentCodeRegistrator() {
	}

	public static void setListener(final RegistrationListener listener) {
		PaymentCodeRegistrator.listener = listener;
	}

	public static RegistrationListener getListener() {
		return listener;
	}

	public void register(final String brand, final String pkg, final String code) {
		final ApplicationInfo ai = ApplicationInfo.getInstance();
		
		final String url = String.format(
                "%s/registercode?return=playlist.xml&brand=%s&deviceinfo=%s&package=%s&code=%s&platformclass=%s&%s",
                ai.getServiceHostName(),
                brand,
                Settings.deviceInfo,
                pkg,
                code,
                "13",
                ai.getUidString(true));

        DownloaderExecutor.download(new DownloadAndConsumeTask(url, this));
	}

	public void consume(final Object data) {
		if (data == null) {
			if (listener != null)
				listener.onRegistrationResponseRecieved(PaymentActivity.CRYSTALTV_CANNOT_CONNECT);
			MemLog.w("ctv", "PaymentCodeRegistrator: consume(): can't connect to service");
			return;
		}
		
		// Decoded with the platform default charset.
		final String registrationResponse = new String((byte[])data);
		if(listener != null)        
			listener.onRegistrationResponseRecieved( Utils.extractRegistrationCode(registrationResponse) );
	}

}
