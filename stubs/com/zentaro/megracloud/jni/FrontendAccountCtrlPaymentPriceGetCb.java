/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAccount).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAccountCtrlPaymentPriceGetCb {
    void onCtrlPaymentPriceGet(String itemIdentifier, String currencySymbol, int lengthQuantity, int lengthUnit, int renewalQuantity, int renewalUnit, int price, long ctime, long atime);
}
