/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendDiscovery).
 */
package com.zentaro.megracloud.jni;

public interface FrontendDiscoveryCtrlIpV4GetCb {
    void onCtrlIpV4Get(int port, boolean dhcp, String ip, String mask, String gateway, String dns);
}
