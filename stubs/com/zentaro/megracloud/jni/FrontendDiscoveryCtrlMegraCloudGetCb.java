/*
 * Stand-in for the callback interface of the same name in the native cloud SDK (see FrontendDiscovery).
 */
package com.zentaro.megracloud.jni;

public interface FrontendDiscoveryCtrlMegraCloudGetCb {
    void onCtrlMegraCloudGet(boolean enabled, String adminUsername, String endpointUsername, String classId, String licenseKey, String probeUrl, String probeMarker);
}
