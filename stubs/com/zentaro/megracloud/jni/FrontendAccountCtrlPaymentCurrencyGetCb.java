/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAccount).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAccountCtrlPaymentCurrencyGetCb {
    void onCtrlPaymentCurrencyGet(String symbol, String name);
}
