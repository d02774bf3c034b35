/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendDiscovery).
 */
package com.zentaro.megracloud.jni;

public interface FrontendDiscoveryCtrlFirmwareUserInterfaceGetCb {
    void onCtrlFirmwareUserInterfaceGet(long version);
}
