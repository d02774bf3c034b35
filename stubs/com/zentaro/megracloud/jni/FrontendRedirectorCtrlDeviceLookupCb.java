/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendRedirector).
 */
package com.zentaro.megracloud.jni;

public interface FrontendRedirectorCtrlDeviceLookupCb {
    void onCtrlDeviceLookup(String address, boolean tls, String accessTicket);
}
