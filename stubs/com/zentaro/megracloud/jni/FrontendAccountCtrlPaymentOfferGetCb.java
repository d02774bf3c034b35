/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAccount).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAccountCtrlPaymentOfferGetCb {
    void onCtrlPaymentOfferGet(int id, String itemIdentifier, String currencySymbol, int lengthQuantity, int lengthUnit, int renewalQuantity, int renewalUnit, int price, String tokenCharge, String tokenPayment, int status, long ctime);
}
