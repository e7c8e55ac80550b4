/*
 * Sends one SMS whose number and text are the "tel" and "text" strings of this action's
 * localizator in the default language, with the SmartChoice variables filled in. runInWizard
 * registers a receiver for the sent-status broadcast, sends through SmsManager with a
 * PendingIntent that fires that broadcast, and shows the wizard's progress view. The receiver
 * restores the view and, on failure, resets the state so a later run can retry. Without a ready
 * SIM nothing is sent and a toast appears.
 */
package com.solmevo.smartchoice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SmsAction extends Action
{

    /**
     * Action string of the sent-status broadcast; the receiver's filter and the PendingIntent both
     * use this value, so they must match.
     */
    public static final String SENT_SMS = "com.solmevo.crystaltv.SMS_SENT";

    private static final int STATE_INIT = 0;
    private static final int STATE_RUNNING = 1;
    /**
     * Shared by runInWizard and the receiver; it stays STATE_RUNNING after a successful send.
     */
    private int state = STATE_INIT;

    /**
     * Handles the sent-status broadcast once. The status is ignored when no wizard is attached,
     * for example after onPause.
     */
    private BroadcastReceiver attemptedSendReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read when the broadcast arrives, not when the message was sent, so it reflects
            // whichever wizard is attached now.
            Wizard wizard = choice.parent.getWizard();
            if (intent.getAction().equals(SENT_SMS)){
                try
                {
                    // Unregistering first means each registration handles one status; an
                    // IllegalArgumentException for a receiver that is not registered is ignored.
                    context.unregisterReceiver(this);
                }
                catch (IllegalArgumentException e)
                {
                };
                if (wizard == null)
                    return;
                wizard.hideProgress();
                // On failure, the next run may send again, and this runs the "choise-error" choice
                // if one is named and exists. Success only hides the progress view.
                if (getResultCode() != Activity.RESULT_OK){
                    MemLog.d("ctv", "SMS sending faled");
                    state = STATE_INIT;
                    if (choiceErrorName != null && choice.parent.getChoiceByName(choiceErrorName) != null){
                        choice.parent.getChoiceByName(choiceErrorName).runInWizard(wizard);
                    }
                }
                else
                {
                    MemLog.d("ctv", "SMS sending OK");
                }
            }
        }
    };
    /**
     * Null when the element has no "choise-error" attribute, which turns the error jump off.
     */
    private String choiceErrorName;

    public SmsAction(Node node, Choice choice)
    {
        super(node, choice);
        Element e = (Element) node;
        if (e.hasAttribute("choise-error"))
        {
            choiceErrorName = e.getAttribute("choise-error");
        }
    }

    @Override
    public void runInWizard(Wizard wizard)
    {
        
        TelephonyManager tm = (TelephonyManager)wizard.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Any other SIM state, such as absent or locked, goes to the toast branch and leaves the
        // state unchanged.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
        
        IntentFilter attemptedDeliveryfilter = new IntentFilter(SENT_SMS);
        // Only the run that sends waits for the sent broadcast.
        if (state == STATE_INIT)
        {
            wizard.registerReceiver(attemptedSendReceiver, attemptedDeliveryfilter);
        }
        Intent smsIntent = new Intent(SENT_SMS);
        // The extra travels with the broadcast, but the receiver reads choiceErrorName from the
        // field instead.
        smsIntent.putExtra("choise-error", choiceErrorName);
        PendingIntent sentIntent = PendingIntent.getBroadcast(wizard.getApplicationContext(),
                0, smsIntent, 0);
        SmsManager smsMgr = SmsManager.getDefault();
        // Only the first run of this action instance sends, or the first after a failed send;
        // later runs send nothing.
        if (state == STATE_INIT)
        {
            MemLog.d("ctv", String.format("Sending sms to %s with text %s",
                    this.localizator.getDefaultElement("tel", this.choice.parent.variables),
                    this.localizator
                            .getDefaultElement("text", this.choice.parent.variables)));
            smsMgr.sendTextMessage(this.localizator.getDefaultElement("tel",
                    this.choice.parent.variables), null, this.localizator.getDefaultElement(
                    "text", this.choice.parent.variables), sentIntent, null);
            wizard.showProgress();
            state = STATE_RUNNING;
        }
        }
        else
        {
            MemLog.d("ctv", String.format("Sending sms failed"));
            Toast.makeText(wizard, R.string.SmsAutoNoNetwork, Toast.LENGTH_LONG).show();
        }
    }
}
