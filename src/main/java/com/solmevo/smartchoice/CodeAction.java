/*
 * Asks the user for a payment code in a dialog and registers it. OK with a non-empty code sets
 * this action as PaymentCodeRegistrator's listener, starts registration and shows progress. Cancel
 * runs the choice named by choise-cancel. When the registration result comes back, progress is
 * hidden on the UI thread. Code 0 then runs the choise-ok choice; any other code shows an error
 * toast.
 */
package com.solmevo.smartchoice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solmevo.crystaltv.PaymentActivity;
import com.solmevo.crystaltv.PaymentCodeRegistrator;
import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CodeAction extends Action implements PaymentCodeRegistrator.RegistrationListener {
	private final String choice_ok, choice_cancel;

    public CodeAction(Node n, Choice choice) {
    	super(n, choice);
		Element e = (Element)n;

		choice_ok = e.getAttribute("choise-ok");
		choice_cancel = e.getAttribute("choise-cancel");
	}
    
	@Override
	public void runInWizard(Wizard context) {
		LayoutInflater factory = LayoutInflater.from(context);

        // The view is inflated with no parent because the dialog hosts it; the listener keeps it
        // to read the entered code.
        final View codeDialogView = factory.inflate(R.layout.code_prompt_dialog, null);
        AlertDialog.Builder codeDialogBuilder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so it closes only through its two buttons, both handled by
        // the same listener.
        codeDialogBuilder.setCancelable(false);
        codeDialogBuilder.setView(codeDialogView);
        codeDialogBuilder.setTitle(getLocalizedMessage());
        PaymentCodeListener pcl = new PaymentCodeListener(codeDialogView, this);
        codeDialogBuilder.setPositiveButton(R.string.Ok, pcl);
        codeDialogBuilder.setNegativeButton(R.string.Cancel, pcl);
        codeDialogBuilder.create().show();
	}
	
	private class PaymentCodeListener implements DialogInterface.OnClickListener {

        private final View promptDialogView;
        private final CodeAction source;

		public PaymentCodeListener(View v, CodeAction source) {
            this.promptDialogView = v;
			this.source = source;
        }
		
        @Override
        public void onClick(DialogInterface dialog, int buttonId) {
        	Wizard wizard;
			// The wizard comes from the smart choice at click time, not from the context the
			// dialog was shown in; both branches below use it.
			if (CodeAction.this.choice.parent.getWizard() == null) {
				wizard = null;
			} else {
				wizard = CodeAction.this.choice.parent.getWizard();
			}
        	if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
        		Choice ch = wizard.smartChoice.getChoiceByName(choice_cancel);
        		ch.runInWizard(wizard);
        	}
        	if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            	Context context = ((Dialog) dialog).getContext();
            	EditText paymentCodeEdit = (EditText) promptDialogView.findViewById(R.id.paymentCodeEdit);
                String code = paymentCodeEdit.getText().toString().trim();
                // The code is trimmed first, so whitespace alone counts as empty. An empty code
                // only shows a toast and starts no registration.
                if (code.length() == 0) {
                    Toast.makeText(context, R.string.AndroidCodeMissing, Toast.LENGTH_LONG).show();
                    return;
                }
                MemLog.d("ctv", "Entered payment code");

                PaymentCodeRegistrator pcr = new PaymentCodeRegistrator();
                // setListener is static; it is set before register, so the result
                // arrives in onRegistrationResponseRecieved however soon it comes.
                PaymentCodeRegistrator.setListener(source);
                pcr.register(wizard.getString(R.string.brand), CodeAction.this.choice.parent.pkg, code);
                wizard.showProgress();

        	}
        }
	}
	
	@Override
	public void onRegistrationResponseRecieved(final int code) {
		// Reads the wizard now attached to the smart choice; when none is attached, the result is
		// dropped.
		final Wizard wizard = CodeAction.this.choice.parent.getWizard();
		if (wizard != null) {
			wizard.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					wizard.hideProgress();
					// Code 0 means success. Any other value goes to PaymentActivity's error toast,
					// and the wizard stays on the current choice.
					if (code != 0) {
						PaymentActivity.showErrorCodeToast(wizard, code);
					} else {
						wizard.smartChoice.getChoiceByName(choice_ok).runInWizard(wizard);
					}
				}
			});
		}
    }
}
