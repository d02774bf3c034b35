/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAccount).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAccountCtrlPaymentOrderGetCb {
    void onCtrlPaymentOrderGet(int offerId, int created, int sequence);
}
