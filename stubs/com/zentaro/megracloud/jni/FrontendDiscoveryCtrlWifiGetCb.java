/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendDiscovery).
 */
package com.zentaro.megracloud.jni;

public interface FrontendDiscoveryCtrlWifiGetCb {
    void onCtrlWifiGet(boolean enabled, String ssid, int region, int security);
}
