package com.zentaro.megracloud;

/**
 * Result of DiscoveryAccessor.wifiGet, run on the caller's Handler. A null error means success; on failure the
 * results are null, false or 0.
 */
public interface DiscoveryWifiGetCompletion
{
    void onWifiGetCompletion(String error, boolean enabled, String ssid, int region, int security);
}
