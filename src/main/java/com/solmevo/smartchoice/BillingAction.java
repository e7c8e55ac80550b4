/*
 * Starts an in-app purchase for the configured billing package and routes the billing service's
 * callbacks back into the wizard. runInWizard registers an inner observer, records the wizard on
 * it and requests the purchase. mTransactionInProgress blocks a second request until one of three
 * things clears it: a non-OK purchase response, a verification result or a missing account. Each
 * callback uses the wizard now attached to the smart choice, or the recorded one if none is
 * attached. On failure it runs the choice named by choise-error or choise-verification-error, and
 * on verified success the one named by choise-ok.
 */
package com.solmevo.smartchoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Toast;

import com.solmevo.billing.BillingService;
import com.solmevo.billing.Consts;
import com.solmevo.billing.PurchaseObserver;
import com.solmevo.billing.ResponseHandler;
import com.solmevo.crystaltv.AndroidTVApplication;
import com.solmevo.crystaltv.ApplicationInfo;
import com.solmevo.crystaltv.PaymentActivity;
import com.solmevo.video.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BillingAction extends Action {
	private SmartPurchaseObserver mPurchaseObserver;
	private boolean mTransactionInProgress;
	private String mBillingPkg;
	
	/**
	 * These are the names of the choices to run after the purchase, read from attributes spelled
	 * choise. An absent attribute gives an empty name.
	 */
	private final String choice_ok;
	private final String choice_error;
	private final String choice_verification_error;

	public BillingAction (Node n, Choice choice) {
		super(n, choice);
		Element e = (Element) n;
		if (e.hasAttribute("billing-package")) {
			mBillingPkg = e.getAttribute("billing-package");
		}
		
		choice_ok = e.getAttribute("choise-ok");
		choice_error = e.getAttribute("choise-error");
		choice_verification_error = e.getAttribute("choise-verification-error");
	}

	@Override
	void runInWizard(Wizard context) {
		// With no billing package, or with a purchase already pending, nothing is requested and
		// only the progress indicator is hidden.
		if (mBillingPkg != null && !mTransactionInProgress) {
			// The observer is created once and then reused. It gets the wizard as its activity and
			// a Handler bound to the calling thread.
			if (mPurchaseObserver == null)
				mPurchaseObserver = new SmartPurchaseObserver(context, new Handler());
			ResponseHandler.register(mPurchaseObserver);
			mPurchaseObserver.setWizard(context);
			AndroidTVApplication.sBillingService.requestPurchase(mBillingPkg, ApplicationInfo.getInstance().getAndroidId(context));
			mTransactionInProgress = true;
		} else {
			context.hideProgress();
		}
	}

	class SmartPurchaseObserver extends PurchaseObserver {
		private Wizard mWizard;
		
		public SmartPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, long purchaseTime, String developerPayload) {
			
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Wizard wizard;
			// Uses the wizard now attached to the smart choice, or the one recorded when the
			// purchase started; either may be null.
			if (choice.parent.getWizard() == null)
				wizard = mWizard;
			else
				wizard = choice.parent.getWizard();
			
			if (wizard != null)
				wizard.hideProgress();

			// Starts as the generic service error. RESULT_OK and RESULT_USER_CANCELED keep this
			// value but show no toast.
			int messageId = R.string.AndroidBillingErrorService;
			switch (responseCode) {
				case RESULT_OK:
					break;
				case RESULT_USER_CANCELED:
					break;
				case RESULT_BILLING_UNAVAILABLE:
					messageId = R.string.AndroidBillingErrorUnavailable;
					break;
				case RESULT_ITEM_UNAVAILABLE:
					messageId = R.string.AndroidBillingErrorItem;
					break;
				case RESULT_DEVELOPER_ERROR:
				case RESULT_ERROR:
					messageId = R.string.AndroidBillingErrorOther;
					break;
				default:
					break;
			}
			// OK shows a wait dialog and leaves the transaction open for the verification
			// callback. User cancel returns quietly. Any other code shows the mapped message and
			// runs the error choice.
			if (responseCode == Consts.ResponseCode.RESULT_OK || responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				if (wizard != null && responseCode == Consts.ResponseCode.RESULT_OK) {
					AlertDialog.Builder builder = new AlertDialog.Builder(wizard);
					builder.setCancelable(false);
					builder.setTitle(R.string.InvoiceWaitForTitle);
					builder.setMessage(R.string.InvoiceWaitForText);
					builder.setPositiveButton(R.string.Ok, null);
					builder.create().show();
				}
			} else {
				if (wizard != null) {
					Toast toast = Toast.makeText(wizard, messageId, Toast.LENGTH_LONG);
					toast.show();
					Choice ch = wizard.smartChoice.getChoiceByName(choice_error);
					if (ch != null) {
						ch.runInWizard(wizard);
					}
				}
			}
			// Any non-OK response ends the transaction, so a later runInWizard may request again.
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				mTransactionInProgress = false;
				mWizard = null;
				ResponseHandler.unregister(null);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			
		}
		
		@Override
		public void onPurchaseVerificationCodeRecieved(final int verificationResponseCode) {
			// Verification ends the transaction whatever its result, and the UI work is posted to
			// the wizard's UI thread.
			mTransactionInProgress = false;
			Wizard wizard;
			if (choice.parent.getWizard() == null)
				wizard = mWizard;
			else
				wizard = choice.parent.getWizard();
			
			if (wizard != null) {
				final Wizard wizard_instance = wizard;
				wizard.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wizard_instance.hideProgress();
						Choice ch;
						// A verification code of 0 runs choise-ok. Any other code shows the error
						// toast and runs choise-verification-error.
						if (verificationResponseCode != 0) {
							PaymentActivity.showErrorCodeToast(wizard_instance,
									verificationResponseCode);
							ch = wizard_instance.smartChoice.getChoiceByName(choice_verification_error);
						} else {
							ch = wizard_instance.smartChoice.getChoiceByName(choice_ok);
						}
						if (ch != null) {
							ch.runInWizard(wizard_instance);
						}
					}
				});
			}
			mWizard = null;
			ResponseHandler.unregister(null);
		}
		
		@Override
		public void onAccountMissing () {
			// A missing account ends the transaction and runs the error choice on the UI thread.
			mTransactionInProgress = false;
			Wizard wizard;
			if (choice.parent.getWizard() == null)
				wizard = mWizard;
			else
				wizard = choice.parent.getWizard();
			
			if (wizard != null) {
				final Wizard wizard_instance = wizard;
				wizard.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wizard_instance.hideProgress();
						Choice ch = wizard_instance.smartChoice.getChoiceByName(choice_error);
						if (ch != null) {
							ch.runInWizard(wizard_instance);
						}
					}
				});
			}
			mWizard = null;
			ResponseHandler.unregister(null);
		}
		
		@Override
		protected void onVerificationStarted () {
			// Shows the progress indicator while the purchase is verified; the transaction state
			// is left unchanged.
			Wizard wizard;
			if (choice.parent.getWizard() == null)
				wizard = mWizard;
			else
				wizard = choice.parent.getWizard();
			
			if (wizard != null) {
				final Wizard wizard_instance = wizard;
				wizard.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wizard_instance.showProgress();
					}
				});
			}
		}

		public void setWizard(Wizard wizard) {
			mWizard = wizard;
		}
	}

}
