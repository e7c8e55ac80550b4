/*
 * Holds the two enums the billing classes exchange: how a billing request ended, and what state a
 * purchased item is in.
 */
package com.solmevo.billing;

/**
 * Values of the in-app billing service's answers.
 */
public class Consts {

    /** The response codes of a billing request. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }

    /** The states of a purchased item. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }
}
