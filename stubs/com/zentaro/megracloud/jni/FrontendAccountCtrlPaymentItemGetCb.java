/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendAccount).
 */
package com.zentaro.megracloud.jni;

public interface FrontendAccountCtrlPaymentItemGetCb {
    void onCtrlPaymentItemGet(String itemIdentifier, String name, int months);
}
