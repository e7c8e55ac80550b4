/*
 * Keeps at most one PurchaseObserver in a static field and forwards the results of purchase
 * requests to it. Registering replaces any earlier observer rather than adding another one.
 */
package com.solmevo.billing;

/**
 * Hands the billing service's answers to the one registered PurchaseObserver.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Drops the registered observer, whichever it is; callers pass null.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * Delivers the response code of a purchase request to the registered observer, if any.
     */
    public static void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        PurchaseObserver observer;
        // The observer is read under the class lock but called outside it, so a slow observer
        // cannot block register or unregister. An observer dropped meanwhile may still get this
        // one call.
        synchronized (ResponseHandler.class) {
            observer = sPurchaseObserver;
        }
        if (observer != null) {
            observer.onRequestPurchaseResponse(request, responseCode);
        }
    }
}
