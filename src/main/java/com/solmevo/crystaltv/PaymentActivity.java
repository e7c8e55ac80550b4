/*
 * Gates channel playback behind payment and hosts the payment dialogs that other screens inherit.
 * onOpenChannel starts Screen for a channel with granted access. Otherwise it stores the channel
 * in the static paymentCausedChannel and either runs the channel's "smartchoise" action or shows
 * the payment-method selector. The chosen action reports back through the two listener interfaces:
 * PaymentSMSMonitor calls onSMS when a matching SMS arrives, and PaymentCodeRegistrator calls
 * onRegistrationResponseRecieved with a server result code. Both callbacks move to the UI thread,
 * close their progress dialog and, on success, call the onPaidPlaylistUpdate hook and force a
 * playlist refresh. The class also provides the shared options menu, the update prompts and the
 * mapping of result codes to toasts.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solmevo.smartchoice.Wizard;
import com.solmevo.video.R;
import com.evnezo.crashreporter.MemLog;

import java.io.IOException;

public class PaymentActivity extends Activity implements PaymentCodeRegistrator.RegistrationListener, PaymentSMSMonitor.NumberMatchListener {
    /**
     * Result codes shared by the login and code-registration flows; showErrorCodeToast maps each
     * to a message, and any value it does not list, such as CRYSTALTV_CLIENT_ERROR, gets the
     * generic unknown-error toast.
     */
    public static final int CRYSTALTV_OK = 0;
    public static final int CRYSTALTV_BAD_ACTION = -1;
    public static final int CRYSTALTV_BAD_PARAMS = -2;
    public static final int CRYSTALTV_BAD_EMAIL = -3;
    public static final int CRYSTALTV_LOGIN_DEVICE_EXISTS = -5; // device id exists
    public static final int CRYSTALTV_NO_SUCH_EMAIL = -6; // email not exists
    public static final int CRYSTALTV_BAD_PASSWORD = -7; // bad password
    public static final int CRYSTALTV_MAX_DEVICES_EXCEEDED = -8;
    public static final int CRYSTALTV_TRIAL_EXPIRED = -9;
    public static final int CRYSTALTV_DEVICE_NOT_MATCHED = -10;
    public static final int CRYSTALTV_CANNOT_CONNECT = 500;// cannot connecto to login server
    public static final int CRYSTALTV_CANNOT_PARSE = 501;// cannot parse or parameter missing
        
    /**
     * These values are also handled by showErrorCodeToast and do not overlap any CRYSTALTV value
     * above, so one switch can serve both groups.
     */
    public static final int XRES_HTTPOPEN_CLIENT_ERROR = -63; // HTTP client error, bad user name or auth. code
    public static final int XRES_HTTPOPEN_EXPIRED = -68; // Subscription expired
    public static final int XRES_HTTPOPEN_MAX_CONNECTION_EXCEEDED = -67; // Max connection exceeded
    public static final int XRES_HTTPOPEN_NOT_AUTHORIZED = -65; // Not authorized
    public static final int XRES_HTTPOPEN_SERVER_ERROR = -62; // Remote server error
      
    public static final int CRYSTALTV_CLIENT_ERROR = // Application error
        1000;
    
    /**
     * Ids for the managed showDialog/removeDialog/dismissDialog calls; they must stay distinct
     * because onCreateDialog and onPrepareDialog switch on them.
     */
    public static final int DIALOG_PAYMENT_METHOD_SELECTOR = 2;
    public static final int DIALOG_PAYMENT_AUTO_PROGRESS = 3;
    public static final int DIALOG_PAYMENT_MANUAL = 4;
    public static final int DIALOG_PAYMENT_CODE_PROMPT = 5;
    public static final int DIALOG_PAYMENT_CODE_REGISTERING = 6;
    private static final int DIALOG_ABOUT = 7;
    protected static final int DIALOG_UPDATE_OFFERED = 8;
    protected static final int DIALOG_UPDATE_REQUIRED = 9;
    
    /**
     * Channel that started the current payment flow. It is static, so it is shared by every
     * PaymentActivity instance and outlives re-creation. The button listeners dereference it
     * without a null check, so it must be set before the payment dialogs are shown.
     */
    private static Channel paymentCausedChannel = null;
    /**
     * Set by onOpenChannel just before a "smartchoise" action runs, so getWizardRequestedActivity
     * returns the activity that started it.
     */
    protected static PaymentActivity wizardRequestedActivity = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener fields are static, so the most recently created activity receives both
        // kinds of payment callback.
        PaymentSMSMonitor.setListener(this);
        PaymentCodeRegistrator.setListener(this);
        
        // Marks an application start only for a real launch, not for re-creation after a
        // configuration change.
        if (isLaunch())
            ApplicationInfo.getInstance().setStart(true);
    }
    
    protected boolean isLaunch() {
    	// Avoid opening Application screen when user switches screen orientation 
        final Intent intent = getIntent();
        // True only when the intent has the launcher category or the MAIN action and no instance
        // was retained. onRetainNonConfigurationInstance always returns a non-null marker, so
        // re-creation yields false even though the same launch intent is delivered again.
        return intent != null &&
        		(((intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER))
        			|| (Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction()))) && 
        		getLastNonConfigurationInstance() == null);
    }
    
    public Object onRetainNonConfigurationInstance() {
        // Any non-null value works; in this class the value is used only for the null test in
        // isLaunch.
        return "orientation change!";
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android caches each created dialog per id until removeDialog is called, so values that
		// change between shows are refreshed in onPrepareDialog. An unknown id returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id)
		{
	        case DIALOG_PAYMENT_METHOD_SELECTOR:
	        	builder = new AlertDialog.Builder(this);
	            builder.setCancelable(false);
	            builder.setTitle(R.string.SelectPaymentMethod);
	            // A channel without access must carry an "sms-auto" action, because its message is
	            // read here without a null check; otherwise the generic waiting text is used.
	            if (paymentCausedChannel != null && !paymentCausedChannel.accessGranted())
	        		builder.setMessage(paymentCausedChannel.actions.get("sms-auto").getMessage());
	            else
	            	builder.setMessage(getString(R.string.WaitSMS));
	            // One listener serves all three buttons and dispatches on the button id.
	            PaymentPromptListener ppl = new PaymentPromptListener();
	            
	            builder.setPositiveButton(R.string.BtnSendSMS, ppl);
	            builder.setNeutralButton(R.string.BtnSendManualSMS, ppl);
	            builder.setNegativeButton(R.string.Cancel, ppl);
  
	            dialog = builder.create();
	            break;
	            
	        case DIALOG_PAYMENT_AUTO_PROGRESS:
               dialog = AutoSendSMSAction.createProgressDialog(this, paymentCausedChannel);
               break;
              
           case DIALOG_PAYMENT_MANUAL:
               dialog = ManualSMSAction.createDialog(this, paymentCausedChannel);
               break;
           // The listener keeps the inflated view so it can read the paymentCodeEdit field when OK
           // is pressed.
           case DIALOG_PAYMENT_CODE_PROMPT: {
               final LayoutInflater li = LayoutInflater.from(this);
               final View view = li.inflate(R.layout.code_prompt_dialog, null);
               
	           builder = new AlertDialog.Builder(this);
	           builder.setCancelable(false);
	           builder.setView(view);
	           builder.setTitle(R.string.EnterCode);
	           PaymentCodeListener pcl = new PaymentCodeListener(view);
	           builder.setPositiveButton(R.string.Ok, pcl);
	           builder.setNegativeButton(R.string.Cancel, pcl);
		   
	           dialog = builder.create();
	           break;
           }
           case DIALOG_PAYMENT_CODE_REGISTERING: {
               // Shown by onEnteredPaymentCode while registration runs; it is not cancelable, so
               // only onRegistrationResponseRecieved closes it.
               final ProgressDialog pcrd = new ProgressDialog(this);
               pcrd.setIndeterminate(true);
               pcrd.setTitle(R.string.Payment);
               pcrd.setMessage(getString(R.string.RegisteringCode));
               pcrd.setCancelable(false);
               
		       dialog = pcrd;
		       break;
            }
	           
	        case DIALOG_ABOUT:	        	
	        	final String appVersion = ApplicationInfo.getInstance().getAppVersion();
	        	
	            builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.AppName);
	            // The version line is added only when a version is known; for example, version
	            // "2.1" with build 45 appends "\n2.1 (45)".
	            builder.setMessage(getString(R.string.AboutText) + "\n\n" + 
	            				   getString(R.string.MacAboutCopyright) + 
	            				   ((appVersion != null) ? "\n" + appVersion + " (" + ApplicationInfo.getInstance().getAppBuild() + ")": ""));
	            
	        	dialog = builder.create();
	        	break;
	        	
	        case DIALOG_UPDATE_OFFERED:	        	

	            builder = new AlertDialog.Builder(this);
	            // The %application% placeholder in both the title and the text is replaced by the
	            // app name.
	            builder.setTitle(getString(R.string.UpdateProposal).replace("%application%", getString(R.string.AppName)));
	            builder.setMessage(getString(R.string.UpdateProposalText).replace("%application%", getString(R.string.AppName)));
	            UpdatePromptListener upl = new UpdatePromptListener();

	            builder.setPositiveButton(R.string.Ok, upl);
	            builder.setNegativeButton(R.string.Cancel, upl);
	        	dialog = builder.create();
	        	break;

	        case DIALOG_UPDATE_REQUIRED:	        	

	            // Same as the offered update but with OK only, so the user can only go to the
	            // update source.
	            builder = new AlertDialog.Builder(this);
	            builder.setTitle(getString(R.string.UpdateRequired).replace("%application%", getString(R.string.AppName)));
	            builder.setMessage(getString(R.string.UpdateRequiredText).replace("%application%", getString(R.string.AppName)));
	            UpdatePromptListener upl1 = new UpdatePromptListener();

	            builder.setPositiveButton(R.string.Ok, upl1);
	        	dialog = builder.create();
	        	break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show of a cached dialog: the selector message is recomputed from the
		// current paymentCausedChannel, and the manual dialog is filled in again for that channel.
		switch(id) {
		   case DIALOG_PAYMENT_METHOD_SELECTOR:
			   if (paymentCausedChannel != null && !paymentCausedChannel.accessGranted())
				   ((AlertDialog)dialog).setMessage(paymentCausedChannel.actions.get("sms-auto").getMessage());
			   else
	               	((AlertDialog)dialog).setMessage("");
			   break;
		   case DIALOG_PAYMENT_MANUAL:
			   ManualSMSAction.prepareDialog(this, dialog, paymentCausedChannel);
			   break;
		}
	}
	
	protected void onOpenChannel(final Channel c) {
	        // Null channels are ignored. The spica model on SDK string "1.5" gets only an
	        // unsupported-platform toast, a channel without access starts a payment flow, and a
	        // granted channel becomes the current playlist item and opens Screen.
	        if (c != null) {
	                if ("spica".equalsIgnoreCase(ApplicationInfo.getInstance().getModel()) && Build.VERSION.SDK.equalsIgnoreCase("1.5")) {
	                        Toast.makeText(this, R.string.AndroidSpicaCupcakeSupport, Toast.LENGTH_LONG).show();
	                } else if (!c.accessGranted()) {
	                        paymentCausedChannel = c;
	                        // These two dialogs bind the channel they are built for: build them again for this one.
	                        removeDialog(DIALOG_PAYMENT_MANUAL);
	                        removeDialog(DIALOG_PAYMENT_AUTO_PROGRESS);
	                        // A "smartchoise" action takes precedence over the method selector;
	                        // the activity is recorded first so it can be reached while that
	                        // action runs.
	                        if (c.actions.containsKey("smartchoise")) {
	                                wizardRequestedActivity = this;
	                                c.actions.get("smartchoise").performInActivity(this);
	                        } else
	                                showDialog(DIALOG_PAYMENT_METHOD_SELECTOR);
	                } else {
	                        Intent intent = new Intent(getApplication(), Screen.class);
	
	                        Playlist.getSharedInstance().switchTo(
	                                        Playlist.getSharedInstance().getChannels().indexOf(c));
	
	                        startActivity(intent);
	                }
	        }
	}
	
	public static PaymentActivity getWizardRequestedActivity() {
		return wizardRequestedActivity;
	}
	
	public void onSMS(final String body) { // called from another thread, so fire up dialog from real main thread
		// Disabling first also clears the monitor's listener, so later messages from the same
		// number are ignored. A null body means PaymentSMSMonitor failed while decoding; no toast
		// is shown, but the playlist is still refreshed.
		PaymentSMSMonitor.disable();
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					dismissDialog(DIALOG_PAYMENT_AUTO_PROGRESS);
				} catch (IllegalArgumentException exc) {/* it's ok if dialog has been dismissed already */}
				if (body != null)
					Toast.makeText(PaymentActivity.this, body, Toast.LENGTH_LONG).show();
				onPaidPlaylistUpdate();
				Playlist.getSharedInstance().forceUpdate(); // May take a few seconds, and we're not shown registration dialog
			}
		});
	}
	
	protected void onPaidPlaylistUpdate() { // to be overriden by descendant
	}
	
	protected void onPaymentCanceled() { // to be overriden by descendant
	}
	
	public void onEnteredPaymentCode(final String code) {
		// The code arrives already trimmed by PaymentCodeListener. An empty code only shows a
		// toast; otherwise it is sent with the brand string and the payment channel's package, so
		// paymentCausedChannel must be set.
		if (code.length() == 0)
			Toast.makeText(this, R.string.AndroidCodeMissing, Toast.LENGTH_LONG).show();
		else {
			MemLog.d("ctv", "Entered payment code: " + code);
			final PaymentCodeRegistrator pcr = new PaymentCodeRegistrator();
			// Registering again makes this instance receive the result even if another activity
			// became the static listener after this one was created.
			PaymentCodeRegistrator.setListener(this);
			pcr.register(getString(R.string.brand), paymentCausedChannel.getPackage(), code);
			showDialog(DIALOG_PAYMENT_CODE_REGISTERING);
		}
	}
	
	public void onRegistrationResponseRecieved(final int code) {
		MemLog.d("ctv", "Got registration code " + String.valueOf(code) );
		// runOnUiThread runs the body at once when already on the UI thread and posts it
		// otherwise, so this works from the download callback on any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					dismissDialog(DIALOG_PAYMENT_CODE_REGISTERING);
				} catch (IllegalArgumentException exc) {/* it's ok if dialog has been dismissed already */}
				// Only 0 (CRYSTALTV_OK) counts as success. Any other value, including
				// CRYSTALTV_CANNOT_CONNECT when the download returned nothing, becomes a toast.
				if (code == 0) {
					if (Playlist.getSharedInstance() != null) {
						onPaidPlaylistUpdate();
						Playlist.getSharedInstance().forceUpdate(); // May take a few seconds, and we're not shown registration dialog
					}
				}else 
					PaymentActivity.showErrorCodeToast(PaymentActivity.this, code);
			}
		});
	}
	
	private class PaymentCodeListener implements DialogInterface.OnClickListener {
		private final View promptDialogView;
		public PaymentCodeListener(View v) {
			promptDialogView = v;
		}
		public void onClick(final DialogInterface dialog, final int buttonId) {
            // BUTTON1 is the positive OK button and submits the trimmed text; BUTTON2 is the
            // negative Cancel button and calls onPaymentCanceled.
            if (buttonId == DialogInterface.BUTTON1) {
			    String code = ((EditText)promptDialogView.findViewById(R.id.paymentCodeEdit)).getText().toString().trim();
			    onEnteredPaymentCode(code);
		    } if (buttonId == DialogInterface.BUTTON2)
		    	onPaymentCanceled();
	    }
	}

	private class PaymentPromptListener implements DialogInterface.OnClickListener {
	    public void onClick(final DialogInterface dialog, final int buttonId) {
            // BUTTON1 is the positive send-SMS button, BUTTON3 the neutral manual button running
            // "sms-code", and BUTTON2 the negative cancel button. The channel must hold the
            // matching action key.
            if (buttonId == DialogInterface.BUTTON1)
	            paymentCausedChannel.actions.get("sms-auto").performInActivity(PaymentActivity.this);                
	    
            if (buttonId == DialogInterface.BUTTON3)
	    	    paymentCausedChannel.actions.get("sms-code").performInActivity(PaymentActivity.this);
            
            if (buttonId == DialogInterface.BUTTON2)
            	onPaymentCanceled();


	    }
	}
	
	private class UpdatePromptListener implements DialogInterface.OnClickListener {
	    public void onClick(final DialogInterface dialog, final int buttonId) {
            if (buttonId == DialogInterface.BUTTON1) {
            	final Intent intent;
            	// Uses the market intent when ApplicationInfo reports a market, and otherwise
            	// opens the playlist's appUpdateUrl in a viewer.
            	if (ApplicationInfo.getInstance().hasMarket())
            		intent = ApplicationInfo.getInstance().getMarketIntent();
            	else 
            		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Playlist.getSharedInstance().appUpdateUrl));
            	
            	try {
            		startActivity(intent);
            	} catch (ActivityNotFoundException ex) {
            		// No handler for the intent shows a short unknown-error toast instead of
            		// letting the exception escape.
            		Toast.makeText(PaymentActivity.this, R.string.UnknownError, Toast.LENGTH_SHORT).show();
            	}
            }
	    }
	}	
	
	// Region: login status handling/report
	public static void showErrorCodeToast(final Activity context, final int errorCode) {
		// Always shows exactly one long toast. -1 and -2 share a message, and
		// CRYSTALTV_CANNOT_PARSE, CRYSTALTV_OK and any unlisted code, for example 1000, fall to
		// UnknownError.
		switch (errorCode)  {
			case CRYSTALTV_BAD_ACTION:  
			case CRYSTALTV_BAD_PARAMS:
				Toast.makeText(context, R.string.BadParams, Toast.LENGTH_LONG).show(); break;
				
			case CRYSTALTV_BAD_EMAIL:
				Toast.makeText(context, R.string.BadEmail, Toast.LENGTH_LONG).show(); break;
				
			case CRYSTALTV_NO_SUCH_EMAIL:
				Toast.makeText(context, R.string.BadUser, Toast.LENGTH_LONG).show(); break;
				
			case CRYSTALTV_BAD_PASSWORD:
				Toast.makeText(context, R.string.BadPassword, Toast.LENGTH_LONG).show(); break;
				
			case CRYSTALTV_LOGIN_DEVICE_EXISTS:
				Toast.makeText(context, R.string.LoginDeviceExists, Toast.LENGTH_LONG).show(); break;
				
			case CRYSTALTV_MAX_DEVICES_EXCEEDED:
				Toast.makeText(context, R.string.MaxDevicesExceeded, Toast.LENGTH_LONG).show(); break;

			case CRYSTALTV_TRIAL_EXPIRED:
				Toast.makeText(context, R.string.TrialExpired, Toast.LENGTH_LONG).show(); break;
				
			case CRYSTALTV_DEVICE_NOT_MATCHED:
				Toast.makeText(context, R.string.DeviceNotMatched, Toast.LENGTH_LONG).show(); break;
			
			case CRYSTALTV_CANNOT_CONNECT:
				Toast.makeText(context, R.string.CannotConnectToLoginServer, Toast.LENGTH_LONG).show(); break;
				
			case XRES_HTTPOPEN_CLIENT_ERROR:
				Toast.makeText(context, R.string.OpenErr_Client, Toast.LENGTH_LONG).show(); break;
			case XRES_HTTPOPEN_SERVER_ERROR:
				Toast.makeText(context, R.string.ServerError, Toast.LENGTH_LONG).show(); break;			
			case XRES_HTTPOPEN_EXPIRED:
				Toast.makeText(context, R.string.CodeExpired, Toast.LENGTH_LONG).show(); break;
			case XRES_HTTPOPEN_MAX_CONNECTION_EXCEEDED:
				Toast.makeText(context, R.string.OpenErr_MaxConnection, Toast.LENGTH_LONG).show(); break;			
			case XRES_HTTPOPEN_NOT_AUTHORIZED:
				Toast.makeText(context, R.string.CodeUnknown, Toast.LENGTH_LONG).show(); break;


			case CRYSTALTV_CANNOT_PARSE:
	    	default:
				Toast.makeText(context, R.string.UnknownError, Toast.LENGTH_LONG).show(); break;

		}
	}
	// EndRegion: login status handling/report
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
	    final MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.main, menu);
	    
	    // Preferences are hidden below API 5 (Eclair) and from API 11 (Honeycomb) on, so the item
	    // shows only on API levels 5 to 10.
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR ||
	    	android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	menu.findItem(R.id.menuPrefs).setVisible(false);
	    }
	    
	    // Debug-only items are added only when the build is debuggable.
	    if (ApplicationInfo.getInstance().isAppDebuggable())
	    	menuInflater.inflate(R.menu.debug, menu);
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean hasHandled = false;
	    
	    switch (item.getItemId()) {
	    	case R.id.menuSearch:
	    		onSearchRequested();
	    		hasHandled = true;
	    		
	    		break;
	    	case R.id.menuMemDump:
				try {
					// Writes a heap dump to a fixed external-storage path. IOException and
					// RuntimeException are only logged, and the item still counts as handled.
					Debug.dumpHprofData ("/sdcard/dump.hprof");
				} catch(IOException e) {
					MemLog.w("ctv", "Dump failed", e);
				} catch (RuntimeException re){
					MemLog.w("ctv", "Dump is not supported", re);
				}
				hasHandled = true;
	    		break;
	    	case R.id.menuSendBilling:
	    		// Sends a purchase request through the application's static billing service, using
	    		// the device's Android id.
	    		AndroidTVApplication.sBillingService.requestPurchase("android.test.purchased", ApplicationInfo.getInstance().getAndroidId(this));
				hasHandled = true;
	    		break;
	    	case R.id.menuPrefs:
	            Intent prefsIntent = new Intent(getApplication(), PrefsActivity.class);
	    		startActivity(prefsIntent);
	    		hasHandled = true;
	    		break;
	    	case R.id.menuAbout:
		        // About opens the Wizard with the "about" id, not the DIALOG_ABOUT dialog.
		        Intent aboutIntent = new Intent(getApplication(), Wizard.class);
		        aboutIntent.putExtra("smartChoiceId", "about");
		        startActivity(aboutIntent);
	    		hasHandled = true;
	    		break;
	    	case R.id.menuTvGuideSummary:
		        Intent summaryIntent = new Intent(getApplication(), TvGuideSummary.class);
	            startActivity(summaryIntent);
	    		hasHandled = true;
	    		break;
	    	default:
	    		// Unknown items go to the superclass, whose result is returned unchanged.
	    		hasHandled = super.onOptionsItemSelected( item );
	    		break;
	    }
	    
	    return hasHandled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enables the TV guide summary once the shared playlist is ready; until then the item
		// keeps its state from the menu resource.
		if (Playlist.getSharedInstance().isReady())
			menu.findItem( R.id.menuTvGuideSummary ).setEnabled(true);

		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A refresh is forced on resume whenever the existing playlist reports it is outdated; the
		// null check covers a resume before any playlist exists.
		if (Playlist.getSharedInstance() != null && (Playlist.getSharedInstance().isOutdated() || ApplicationInfo.getInstance().getNetstatus(this) == "[null]"))
			Playlist.getSharedInstance().forceUpdate();
	}
}
