/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendDynamicDns).
 */
package com.zentaro.megracloud.jni;

public interface FrontendDynamicDnsCtrlLookupCb {
    void onCtrlLookup(String address);
}
