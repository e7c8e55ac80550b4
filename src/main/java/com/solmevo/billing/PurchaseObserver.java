package com.solmevo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A class for observing purchase and refund actions.
 * Developers should override the on* methods below to handle these actions.
 * They will be invoked on the handler passed to this observer.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    /**
     * Activity.startIntentSender() is looked up by reflection; if it is not
     * available, the pending intent is sent directly instead.
     */
    private Method mStartIntentSender;
    /**
     * Reused on every call and filled in the order of START_INTENT_SENDER_SIG: sender, fill-in
     * intent, then three int flag arguments.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * Matches Activity.startIntentSender(IntentSender, Intent, int flagsMask, int flagsValues, int
     * extraFlags).
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    /**
     * Runs from the constructor; a null mStartIntentSender is what makes startBuyPageActivity take
     * the PendingIntent.send path.
     */
    private void initCompatibilityLayer() {
        try
        {
            // getMethod finds public inherited methods, so this works for any Activity subclass
            // that has the method.
            mStartIntentSender = mActivity.getClass()
                .getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        }
        catch (SecurityException e)
        {
            mStartIntentSender = null;
        }
        catch (NoSuchMethodException e)
        {
            mStartIntentSender = null;
        }
    }

    /**
     * Starts a PendingIntent that launches a checkout UI.
     * @param pendingIntent a PendingIntent that launches a buy page
     * @param intent an Intent that is filled in with the request code and
     *            notification ID extras for the checkout UI
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // startIntentSender is available: launch the checkout page through it.
            try
            {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // Zero flagsMask, flagsValues and extraFlags leave the intent flags unchanged.
                mStartIntentSenderArgs[2] = 0;
                mStartIntentSenderArgs[3] = 0;
                mStartIntentSenderArgs[4] = 0;
                // Any failure, including an exception thrown inside the target, is only logged;
                // the caller gets no signal that checkout did not open.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            }
            catch (Exception e)
            {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // Fallback: send the pending intent directly from the activity.
            try
            {
                // The intent fills in the pending intent's extras; 0 is the result code sent with
                // it.
                pendingIntent.send(mActivity, 0 /* code */, intent);
            }
            catch (PendingIntent.CanceledException e)
            {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final long purchaseTime, final String developerPayload) {
        // The callback runs later on the handler's thread, not the caller's, so the arguments are
        // captured as finals.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
            }
        });
    }
    
    public void postPurchaseVerification(final int verificationResponseCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseVerificationCodeRecieved(verificationResponseCode);
            }
        });
    }
    
    
    public void postAccountMissing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onAccountMissing();
            }
        });
    }
    
    public void postVerificationStarted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onVerificationStarted();
            }
        });
    }

    public abstract void onBillingSupported(boolean supported);
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            long purchaseTime, String developerPayload);
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
    public abstract void onPurchaseVerificationCodeRecieved(int verificationResponseCode);
    public abstract void onAccountMissing();
    protected abstract void onVerificationStarted();
}
